/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.json.io): writes signal items and export properties as JSON.
 */
package no.dranorix.ocean.sima.json.io;

import java.util.List;
import java.util.Map;

import no.dranorix.ocean.sima.json.Document;
import no.dranorix.ocean.sima.json.DocumentArray;
import no.dranorix.ocean.sima.signals.series.ConstantSeries;
import no.dranorix.ocean.sima.signals.series.ErrorSeries;
import no.dranorix.ocean.sima.signals.signal.Signal;
import no.dranorix.ocean.sima.signals.signal.SignalItem;
import no.dranorix.ocean.sima.signals.signal.SignalItemContainer;

import org.eclipse.core.runtime.IStatus;

public class JsonSignalItemExporter {

  private static final String[] SEVERITIES = { "OK", "INFO", "WARNING", "", "ERROR", "", "", "", "CANCEL" };

  public String toJson(List<? extends SignalItem> items, Map<String, String> properties) {
    return toDocument(items, properties).toJson();
  }

  public Document toDocument(List<? extends SignalItem> items, Map<String, String> properties) {
    Document doc = new Document();
    Document props = new Document();
    properties.forEach(props::setString);
    doc.setDocument("properties", props);
    addItems(doc, items);
    return doc;
  }

  private void addItems(Document doc, List<? extends SignalItem> items) {
    DocumentArray array = doc.setArray("signals");
    for (SignalItem item : items) {
      array.add(toDocument(item));
    }
  }

  private Document toDocument(SignalItem item) {
    Document doc = new Document();
    doc.setString("name", item.getName());
    if (item instanceof SignalItemContainer) {
      doc.setString("type", "container");
      addItems(doc, ((SignalItemContainer) item).getItems());
    } else if (((Signal) item).getSeries() instanceof ConstantSeries) {
      ConstantSeries series = (ConstantSeries) ((Signal) item).getSeries();
      doc.setString("type", "constant");
      doc.setDouble("value", series.getValue());
      doc.setString("unit", series.getUnit());
    } else if (((Signal) item).getSeries() instanceof ErrorSeries) {
      IStatus status = ((ErrorSeries) ((Signal) item).getSeries()).getStatus();
      doc.setString("type", "status");
      doc.setString("severity", SEVERITIES[status.getSeverity()]);
      doc.setString("message", status.getMessage());
    } else {
      doc.setString("type", "signal");
    }
    return doc;
  }
}
