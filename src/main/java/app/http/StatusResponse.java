package app.http;

/**
 * Response with a status line and no body.
 */
public final class StatusResponse extends NtfsRecordCursor {

	public StatusResponse(String status) {
		super(status, new byte[0], false);
	}
}
