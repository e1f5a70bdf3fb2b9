package com.kwai.opensdk.allin.client.model;

/**
 * Extra game data a channel may report (IUserImpl.reportExtraData).
 */
public class ReportModel {
}
