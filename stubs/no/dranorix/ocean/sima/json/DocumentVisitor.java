/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.json): visits the entries of a document.
 */
package no.dranorix.ocean.sima.json;

public interface DocumentVisitor {

  void visitUnknown(String key);

  void visitString(Document parent, String key, String value);

  void visitInt(String key, int value);

  void visitDouble(String key, double value);

  void visitDocument(Document parent, String key, Document document);

  void visitBoolean(String key, boolean value);

  void visitArray(String key, DocumentArray dArray);
}
