/*
 * Stand-in for the SIMA host (no.dranorix.ocean.sima.signals): the values of a signal.
 */
package no.dranorix.ocean.sima.signals.series;

public interface Series {
}
