package app.http;

import server.HttpRequest;

public interface ResponseFactory {

	BaseResponse createResponse(HttpRequest request);
}
