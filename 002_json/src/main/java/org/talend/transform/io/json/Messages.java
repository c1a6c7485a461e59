package org.talend.transform.io.json;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Message lookup for this package; only static use, the constructor is private.
 */
public class Messages extends MessagesCore {

	/** Bundle de ressources */
	private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.io.json.messages");

	/** Constructeur privé de la classe Messages */
	private Messages() {
		super();
	}


	/**
	 * Retourne un message internationalisé correspondant à la clé spécifiée, éventuellement complété par des arguments.
	 * 
	 * @param msgId
	 *            Identitifant du message à charger à partir de la ressource
	 * @param args
	 *            Paramètres d'entrée du message à surcharger
	 * @return message internationalisé
	 */
	public static String getMessage(String msgId, Object... args) {
		// Keys resolve against the org.talend.transform.io.json.messages bundle, formatted with
		// args.
		return MessagesCore.getString(msgId, MESSAGE_BUNDLE, args);
	}
}
