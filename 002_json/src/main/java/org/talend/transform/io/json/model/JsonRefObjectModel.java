/*
 * Stands in for another JSON object model: the overridden accessors for members, JSON name,
 * location, flags, expressions, default value and model type read from and write to the referenced
 * model, so edits made through a reference change that shared target. The SAX name is the
 * exception; it is stored on the reference itself, so references to one target can carry different
 * SAX names. Setters return the reference for chaining, and visitors receive the reference rather
 * than its target.
 */
package org.talend.transform.io.json.model;

import java.util.Map;
import java.util.Set;

/**
 * JSON Reference Object model.
 * Delegates to the referenced object model, except for the SAX name which is kept locally.
 */
public class JsonRefObjectModel extends JsonObjectModel {

	/**
	 * Set only by the constructor; with null, each delegating method would throw
	 * NullPointerException.
	 */
	private JsonObjectModel refedObjectModel; // the referenced object model
	/**
	 * Null until setSaxName is called; the target's SAX name is never consulted.
	 */
	private String refSaxName;
	
	/**
	 * The target is stored as given, neither copied nor checked.
	 */
	public JsonRefObjectModel(JsonObjectModel refedObjectModel) {
		this.refedObjectModel = refedObjectModel;
	}
	
	public JsonObjectModel getRefedObjectModel() {
		return this.refedObjectModel;
	}
	
	@Override
	public Map<String, JsonModel<? extends JsonModel<?>>> getMembers() {
		return refedObjectModel.getMembers();
	}

	@Override
	public JsonRefObjectModel addMember(String jsName, JsonModel<? extends JsonModel<?>> model) {
		// The member lands in the target, so every reference to that target sees it; the
		// reference, not the target, is returned.
		refedObjectModel.addMember(jsName, model);
		return self();
	}

	@Override
	public boolean has(String key) {
		return refedObjectModel.has(key);
	}

	@Override
	public Set<String> keySet() {
		return refedObjectModel.keySet();
	}

	@Override
	public JsonModel<?> get(String key) {
		return refedObjectModel.get(key);
	}

	@Override
	public String getSaxName() {
		// Local value, unlike the other getters.
		return refSaxName;
	}
	
	@Override
	public JsonRefObjectModel setSaxName(String saxName) {
		this.refSaxName = saxName;
		return self();
	}
	
	@Override
	public String getJsonName() {
		return refedObjectModel.getJsonName();
	}
	
	@Override
	public JsonRefObjectModel setJsonName(String jsonName) {
		// Renames the shared target, not just this reference.
		refedObjectModel.setJsonName(jsonName);
		return self();
	}
	
	@Override
	public String getAvroloc() {
		return refedObjectModel.getAvroloc();
	}
	
	@Override
	public JsonRefObjectModel setAvroloc(String avroloc) {
		refedObjectModel.setAvroloc(avroloc);
		return self();
	}
	
	@Override
	public boolean isMandatory() {
		return refedObjectModel.isMandatory();
	}

	@Override
	public JsonRefObjectModel setMandatory(boolean mandatory) {
		refedObjectModel.setMandatory(mandatory);
		return self();
	}

	@Override
	public boolean isNullable() {
		return refedObjectModel.isNullable();
	}

	@Override
	public JsonRefObjectModel setNullable(boolean nullable) {
		refedObjectModel.setNullable(nullable);
		return self();
	}

	@Override
	public boolean isInvisible() {
		return refedObjectModel.isInvisible();
	}

	@Override
	public JsonRefObjectModel setInvisible(boolean invisible) {
		refedObjectModel.setInvisible(invisible);
		return self();
	}

	@Override
	public boolean isOmitted() {
		return refedObjectModel.isOmitted();
	}

	@Override
	public JsonRefObjectModel setOmitted(boolean omitted) {
		refedObjectModel.setOmitted(omitted);
		return self();
	}
	
	@Override
	public String getIsPresentExprAsText() {
		return refedObjectModel.getIsPresentExprAsText();
	}

	@Override
	public JsonRefObjectModel setIsPresentExprAsText(String text) {
		refedObjectModel.setIsPresentExprAsText(text);
		return self();
	}

	@Override
	public String getUtilExprAsText() {
		return refedObjectModel.getUtilExprAsText();
	}

	@Override
	public JsonRefObjectModel setUtilExprAsText(String text) {
		refedObjectModel.setUtilExprAsText(text);
		return self();
	}

	@Override
	public Object getDefaultVal() {
		return refedObjectModel.getDefaultVal();
	}
	
	@Override
	public JsonRefObjectModel setDefaultVal(Object defaultValue) {
		refedObjectModel.setDefaultVal(defaultValue);
		return self();
	}
	
	@Override
	public String getModelType() {
		return refedObjectModel.getModelType();
	}

	@Override
	public JsonRefObjectModel self() {
		return this;
	}

	/**
	 * @see org.talend.transform.io.json.model.JsonObjectModel#accept(org.talend.transform.io.json.model.JsonModelVisitor, java.lang.Object)
	 */
	@Override
	public void accept(JsonModelVisitor visitor, Object jsValue) {
		// Passes the reference, not the target, to the visitor.
		visitor.visit(this, jsValue);
	}

	@Override
	public void accept(JsonModelVisitor visitor) {
		// Uses the inherited DEFAULT_VALUE when no JSON value is supplied.
		visitor.visit(this, DEFAULT_VALUE);
	}

}
