/*
 * Callback through which each decoded report is handed to its receiver.
 */
package no.callalia.javaais;

import no.callalia.javaais.reports.Report;

public interface ReportListener {
  public abstract void reportReceived(Report report);
}
