/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.json): a JSON object, on Jackson.
 */
package no.dranorix.ocean.sima.json;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Document {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  final ObjectNode node;

  public Document() {
    this(MAPPER.createObjectNode());
  }

  /** Parses a JSON object */
  public Document(String json) {
    this(parse(json));
  }

  Document(ObjectNode node) {
    this.node = node;
  }

  private static ObjectNode parse(String json) {
    try {
      JsonNode parsed = MAPPER.readTree(json);
      if (!(parsed instanceof ObjectNode)) {
        throw new IllegalArgumentException("Not a JSON object: " + json);
      }
      return (ObjectNode) parsed;
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Invalid JSON: " + e.getOriginalMessage(), e);
    }
  }

  public void setString(String key, String value) {
    node.put(key, value);
  }

  public void setDouble(String key, double value) {
    node.put(key, value);
  }

  public void setInt(String key, int value) {
    node.put(key, value);
  }

  public void setBoolean(String key, boolean value) {
    node.put(key, value);
  }

  public void setDocument(String key, Document document) {
    node.set(key, document.node);
  }

  public void setStrings(String key, List<String> values) {
    values.forEach(node.putArray(key)::add);
  }

  public void setDoubles(String key, List<Double> values) {
    values.forEach(node.putArray(key)::add);
  }

  public void setInts(String key, List<Integer> values) {
    values.forEach(node.putArray(key)::add);
  }

  public void setBooleans(String key, List<Boolean> values) {
    values.forEach(node.putArray(key)::add);
  }

  public DocumentArray setArray(String key) {
    return new DocumentArray(node.putArray(key));
  }

  public String getString(String key) {
    JsonNode value = node.get(key);
    return value == null || value.isNull() ? null : value.asText();
  }

  public Optional<Document> getDocument(String key) {
    JsonNode value = node.get(key);
    return value instanceof ObjectNode ? Optional.of(new Document((ObjectNode) value)) : Optional.empty();
  }

  public void visit(DocumentVisitor visitor) {
    for (Map.Entry<String, JsonNode> entry : node.properties()) {
      String key = entry.getKey();
      JsonNode value = entry.getValue();
      if (value.isTextual()) {
        visitor.visitString(this, key, value.asText());
      } else if (value.isInt()) {
        visitor.visitInt(key, value.asInt());
      } else if (value.isNumber()) {
        visitor.visitDouble(key, value.asDouble());
      } else if (value.isBoolean()) {
        visitor.visitBoolean(key, value.asBoolean());
      } else if (value instanceof ObjectNode) {
        visitor.visitDocument(this, key, new Document((ObjectNode) value));
      } else if (value instanceof ArrayNode) {
        visitor.visitArray(key, new DocumentArray((ArrayNode) value));
      } else {
        visitor.visitUnknown(key);
      }
    }
  }

  public String toJson() {
    try {
      return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }
}
