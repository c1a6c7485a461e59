/*
 * Callback contract for reporting JSON structure problems, with one method per kind of mismatch.
 */
package org.talend.transform.io.json.input;

public interface JsonSaxErrorHandler {
  /**
   * Every callback takes the same arguments: path, member name, parent name, value text and two
   * int position values.
   */
  public void mandatoryMemberNotFound(
      String path, String memberName, String parentName, String value, int l, int c);

  public void unknownMemberFound(String path, String memberName, String parentName, String value, int l, int c);

  public void valueDoesNotMatchAnyAlternative(String path, String memberName, String parentName, String value, int l, int c);

  public void valueDoesNotMatchObject(String path, String memberName, String parentName, String value, int l, int c);

}
