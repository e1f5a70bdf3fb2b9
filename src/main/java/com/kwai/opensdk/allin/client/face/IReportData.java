package com.kwai.opensdk.allin.client.face;

/**
 * Report passes implementations to Flog.report.
 */
public interface IReportData {
    String getReportName();//log type
    String getReportContent();//detail
}
