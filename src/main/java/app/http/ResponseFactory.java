/*
 * Chooses the response handler for a parsed HTTP request.
 */
package app.http;

import app.httpserver.HttpRequest;

public interface ResponseFactory {

	BaseResponse createResponse(HttpRequest request);
}
