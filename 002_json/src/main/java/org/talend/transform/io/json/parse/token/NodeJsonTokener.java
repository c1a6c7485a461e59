/*
 * Binds the generic tokener to node types: when nextValue meets '{' or '[', it passes this tokener
 * to a new JsonObjectNode or JsonArrayNode.
 */
package org.talend.transform.io.json.parse.token;

import java.io.Reader;

import org.talend.transform.io.json.parse.node.JsonArrayNode;
import org.talend.transform.io.json.parse.node.JsonObjectNode;

public class NodeJsonTokener extends JsonTokener<JsonObjectNode, JsonArrayNode> {
	public NodeJsonTokener(Reader reader) {
		super(reader);
	}
	public NodeJsonTokener(String content) {
		super(content);
	}
	@Override
	protected JsonObjectNode buildJsonObject() {
		// nextValue calls back() before this, so the tokener still sits just before the opening
		// brace.
		return new JsonObjectNode(this);
	}
	@Override
	protected JsonArrayNode buildJsonArray() {
		return new JsonArrayNode(this);
	}
	
}
