/*
 * Extends JsonProducer with a setter taking a begin line and a byte offset.
 */
package org.talend.transform.io.json.input;

public interface JsonProducerLoc extends JsonProducer{
  public void setLoc(long beginLine, long byteoffset);
}
