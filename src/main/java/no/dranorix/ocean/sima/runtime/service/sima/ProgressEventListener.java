/*
 * Callback pair through which a job reports fractional progress and then its final status.
 */
package no.dranorix.ocean.sima.runtime.service.sima;

import org.eclipse.core.runtime.IStatus;

/**
 * Progress event listener
 */
public interface ProgressEventListener {

    void progress(double work);

    void done(IStatus result);

}
