/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.json): a JSON array of a document, on Jackson.
 */
package no.dranorix.ocean.sima.json;

import com.fasterxml.jackson.databind.node.ArrayNode;

public class DocumentArray {

  final ArrayNode node;

  DocumentArray(ArrayNode node) {
    this.node = node;
  }

  public void add(Document document) {
    node.add(document.node);
  }
}
