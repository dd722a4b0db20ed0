/*
 * Stand-in for the SIMA host (no.marintek.sima.utils): string helpers.
 */
package no.marintek.sima.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;

public final class StringUtil {

  private StringUtil() {
  }

  public static String writeString(Consumer<PrintWriter> writer) {
    StringWriter out = new StringWriter();
    try (PrintWriter pw = new PrintWriter(out)) {
      writer.accept(pw);
    }
    return out.toString();
  }

  public static String removeSpaces(String text) {
    return text.replaceAll("\\s+", "");
  }

  public static boolean isInteger(String text) {
    return text != null && text.matches("[+-]?\\d+");
  }
}
