/*
 * Wraps HttpClient to send JSON POSTs and JSON or image GETs carrying a fixed set of device
 * headers, follows up to three redirects and unzips gzip responses. networkPost and networkGet
 * share the same loop: run the request and accept 200, otherwise ask handleNetworkError, which
 * returns a Location value for 301, 302 and 307 and null for every other status. networkPost
 * answers a failure with null, and networkGet with an exception. sendDebugEmail stands apart as a
 * single form POST that reports only whether the server answered 200.
 */
package com.velvotro.android.phoenix.sdk.config;

import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class PMNetworkUtils {

  /**
   * Sends params as its JSON text and returns null, rather than throwing, when the server answers
   * with a non-redirect error or redirects too often; exceptions from HttpClient or from parsing
   * an error body still propagate.
   */
  public static InputStream networkPost(String resourcePath, JSONObject params) throws Exception {
    InputStream responseContent = null;
    String URI = resourcePath;

    // Maximum number of redirects before failing
    int numOfRedirects = 0;
    // Counts redirects followed, not requests: a third redirect in a row sets numOfRedirects to 3
    // and ends the loop, so at most three requests are sent.
    final int maxNumOfRedirects = 3;
    boolean executeNetworkCall = true;

    DefaultHttpClient httpclient = null;
    HttpResponse response = null;
    StatusLine status = null;
    int statusCode = -1;

    // In case of redirection, update file URL and loop once more. Limit number of redirections to
    // maxNumOfRedirects
    while (executeNetworkCall && numOfRedirects < maxNumOfRedirects) {
      // Debug
      PMLog.v("PMNetworkUtils/networkPost: HTTP POST -> " + URI);

      // Execute network request and extract HTTP status
      executeNetworkCall = false;
      // A new client and request are built on every pass, so the body entity and headers are set
      // afresh for each redirect target.
      httpclient = new DefaultHttpClient();
      HttpPost post = new HttpPost(URI);

      StringEntity entity = new StringEntity(params.toString());
      post.setEntity(entity);
      post.addHeader("Accept", "application/json");
      post.addHeader("Accept-Encoding", "gzip");
      post.addHeader("Content-type", "application/json");

      addPolarHeaders(post);
      response = httpclient.execute(post);
      status = response.getStatusLine();
      statusCode = status.getStatusCode();

      // Take appropriate action based on the HTTP status
      switch (statusCode) {

      case HttpStatus.SC_OK:
        PMLog.v("PMNetworkUtils/status: HTTP 200 OK -> " + resourcePath);
        break;
      // Every status other than 200 comes here, including 204 and 304; a non-null result is the
      // next URL to try, and null ends the call.
      default:
        String redirectURI = handleNetworkError(statusCode, response);
        // Returns null at once, without retrying the request.
        if (redirectURI == null) {
          return null;
        }
        else {
          URI = redirectURI;
          numOfRedirects++;
          executeNetworkCall = true;
          continue;
        }
      }
    }
    // Equality here means the last response was a redirect that was not followed, so response
    // holds a 3xx answer rather than content.
    if (numOfRedirects == maxNumOfRedirects) {
      PMLog.e("PMNetworkUtils: EXCEED NUMBER OF REDIRECTS!");
      return null;
    }

    // Extract the actual content and check to see if it is encoded with gzip compression
    HttpEntity entity = response.getEntity();
    responseContent = entity.getContent();
    Header contentEncoding = response.getFirstHeader("Content-Encoding");
    // The stream is wrapped only when the server declares gzip, matched case-insensitively; the
    // caller owns the returned stream and should close it.
    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
      responseContent = new GZIPInputStream(responseContent);
    }

    return responseContent;
  }

  public static InputStream networkGetImage(String resourcePath) throws Exception {

    // java.net.URI parses the path before any request is made, so a malformed path throws
    // URISyntaxException here.
    HttpGet get = new HttpGet(new URI(resourcePath));

    get.addHeader("Accept", "image/*");
    get.addHeader("Accept-Encoding", "gzip");
    get.addHeader("Content-type", "image/*");

    return networkGet(resourcePath, get);
  }

  public static InputStream networkGetJSON(String resourcePath) throws Exception {
    HttpGet get = new HttpGet(new URI(resourcePath));

    get.addHeader("Accept", "application/json");
    get.addHeader("Accept-Encoding", "gzip");
    get.addHeader("Content-type", "application/json");

    return networkGet(resourcePath, get);
  }

  /**
   * Unlike networkPost, this reuses the caller's HttpGet across redirects by changing its URI, and
   * it throws on every failure instead of returning null, so callers such as the sitemap task see
   * either a stream or an exception.
   */
  private static InputStream networkGet(String resourcePath, HttpGet get) throws Exception {
    String URI = resourcePath;
    InputStream responseContent = null;

    // Maximum number of redirects before failing
    int numOfRedirects = 0;
    final int maxNumOfRedirects = 3;
    boolean executeNetworkCall = true;

    DefaultHttpClient httpclient = null;
    HttpResponse response = null;
    StatusLine status = null;
    int statusCode = -1;

    // In case of redirection, update file URL and loop once more. Limit number of redirections to
    // maxNumOfRedirects
    while (executeNetworkCall && numOfRedirects < maxNumOfRedirects) {
      // Debug
      PMLog.v("PMNetworkUtils/networkGet: HTTP GET -> " + URI);

      // Execute network request and extract HTTP status
      executeNetworkCall = false;
      httpclient = new DefaultHttpClient();

      addPolarHeaders(get);
      response = httpclient.execute(get);
      status = response.getStatusLine();
      statusCode = status.getStatusCode();

      // Take appropriate action based on the HTTP status
      switch (statusCode) {

      case HttpStatus.SC_OK:
        PMLog.v("PMNetworkUtils/status: HTTP 200 OK -> " + resourcePath);
        break;
      default:
        String redirectURI = handleNetworkError(statusCode, response);
        if (redirectURI == null) {
          // The message names the original resourcePath, not the redirect URL that failed.
          throw new Exception("Failed to download content @ " + resourcePath);
        }
        else {
          // The redirect value is parsed with java.net.URI, so a Location header that is not a
          // valid URI throws URISyntaxException.
          get.setURI(new URI(redirectURI));
          numOfRedirects++;
          executeNetworkCall = true;
          continue;
        }
      }
    }
    if (numOfRedirects == maxNumOfRedirects) {
      PMLog.e("PMNetworkUtils: EXCEED NUMBER OF REDIRECTS!");
      throw new Exception("Failure to download content due to exceeded number of redirects @ "
          + resourcePath);
    }

    // Extract the actual content and check to see if it is encoded with gzip compression
    HttpEntity entity = response.getEntity();
    responseContent = entity.getContent();
    Header contentEncoding = response.getFirstHeader("Content-Encoding");
    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
      responseContent = new GZIPInputStream(responseContent);
    }

    return responseContent;
  }

  // A simple private class for deserializing the network error responses return by the Polar API
  private static class NetworkError {
    String _id;
    String _code;
    String _message;
    String _resource;

    @SuppressWarnings("unused")
    public void setId(String id) {
      _id = id;
    }

    @SuppressWarnings("unused")
    public void setCode(String code) {
      _code = code;
    }

    @SuppressWarnings("unused")
    public void setMessage(String message) {
      _message = message;
    }

    @SuppressWarnings("unused")
    public void setResource(String resource) {
      _resource = resource;
    }
  }

  // Handles network errors (if needed) from PolarAPI and tries to print out as much useful
  // information to aide in the debugging process
  private static String handleNetworkError(int statusCode, HttpResponse response)
      throws IllegalStateException, IOException {
    // Returns a redirect target only for 301, 302 and 307, taken from the first Location header;
    // every other status, listed or not, is logged at most and yields null.
    Header locationHeader = null;
    Header[] locationHeaders = null;
    ObjectMapper mapper = new ObjectMapper();

     switch(statusCode) {
     //2xx
     case HttpStatus.SC_NO_CONTENT:
        PMLog.v("PMNetworkUtils/status: HTTP 204 NO CONTENT");
        break;
     //3xx
     case HttpStatus.SC_NOT_MODIFIED:
        PMLog.v("PMNetworkUtils/status: HTTP 304 NOT MODIFED");
        break;
     case HttpStatus.SC_MOVED_TEMPORARILY:
        // getHeaders returns all Location headers and only the first is used; the three redirect
        // cases share this code apart from the log text.
        locationHeaders = response.getHeaders("Location");
        locationHeader = locationHeaders[0];
        String URI = locationHeader.getValue();
        PMLog.v("PMNetworkUtils/status: HTTP 302 FOUND -> " + URI);

        // Return the redirection URI
        return(URI);
     case HttpStatus.SC_MOVED_PERMANENTLY:
        locationHeaders = response.getHeaders("Location");
        locationHeader = locationHeaders[0];
        URI = locationHeader.getValue();
        PMLog.v("PMNetworkUtils/status: HTTP 301 MOVED PERMANENTLY TO -> " + URI);
  
        // Return the redirection URI
        return(URI);
     case HttpStatus.SC_TEMPORARY_REDIRECT:
        locationHeaders = response.getHeaders("Location");
        locationHeader = locationHeaders[0];
        URI = locationHeader.getValue();
        PMLog.v("PMNetworkUtils/status: HTTP 307 TEMPORARY REDIRECT -> " + URI);
  
        // Return the redirection URI
        return(URI);
     //4xx
     case HttpStatus.SC_BAD_REQUEST:
        PMLog.e("PMNetworkUtils/status: HTTP 400 BAD REQUEST");
        // For 400 and 500 the body is read as a NetworkError; if Jackson cannot map it, its
        // IOException propagates out through networkGet or networkPost.
        HttpEntity entity = response.getEntity();
        InputStream stream = entity.getContent();

        // Attempt to parse the returned JSON response for more error information
        NetworkError errorJSON = mapper.readValue(stream, NetworkError.class);
        PMLog.e("NetworkError: " + errorJSON.toString());
        break;
     case HttpStatus.SC_FORBIDDEN:
        PMLog.e("PMNetworkUtils/status: HTTP 403 FORBIDDEN");
        break;
     case HttpStatus.SC_NOT_FOUND:
        PMLog.e("PMNetworkUtils/status: HTTP 404 NOT FOUND");
        break;
     case HttpStatus.SC_NOT_ACCEPTABLE:
        PMLog.e("PMNetworkUtils/status: HTTP 406 NOT ACCEPTABLE");
        break;
     case HttpStatus.SC_REQUEST_TIMEOUT:
        PMLog.e("PMNetworkUtils/status: HTTP 408 REQUEST TIMEOUT");
        break;
     case HttpStatus.SC_GONE:
        PMLog.e("PMNetworkUtils/status: HTTP 410 GONE");
        break;
     case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE:
        PMLog.e("PMNetworkUtils/status: HTTP 415 UNSUPPORTED MEDIA TYPE");
        break;
     //5xx
     case HttpStatus.SC_INTERNAL_SERVER_ERROR:
        PMLog.e("PMNetworkUtils/status: HTTP 500 INTERNAL SERVER ERROR");
        entity = response.getEntity();
        stream = entity.getContent();

        // Attempt to parse the returned JSON response for more error information
        errorJSON = mapper.readValue(stream, NetworkError.class);
        PMLog.e("NetworkError: " + errorJSON.toString());
        break;
     case HttpStatus.SC_NOT_IMPLEMENTED:
        PMLog.e("PMNetworkUtils/status: HTTP 501 NOT IMPLEMENTED");
        break;
     case HttpStatus.SC_BAD_GATEWAY:
        PMLog.e("PMNetworkUtils/status: HTTP 502 BAD GATEWAY");
        break;
     case HttpStatus.SC_SERVICE_UNAVAILABLE:
        PMLog.e("PMNetworkUtils/status: HTTP 503 SERVICE UNAVAILABLE");
        break;
     case HttpStatus.SC_GATEWAY_TIMEOUT:
        PMLog.e("PMNetworkUtils/status: HTTP 504 GATEWAY TIMEOUT");
        break;
     // Statuses not listed, such as 401, fall through here with nothing logged.
     default:
     }

    return (null);
  }

  /**
   * Adds eight X-Polar headers for app version, device, screen size, user ID and carrier, reading
   * the PMAppInfo and PolarConfigEngine singletons on each call; a null request is ignored.
   */
  private static void addPolarHeaders(HttpRequestBase httpReq) {
    if (httpReq != null) {

      httpReq.addHeader("X-Polar-App-Version", PMConfigConstants.CONFIG_VERSION);
      httpReq.addHeader("X-Polar-Device-Manufacturer", PMAppInfo.getInstance().getManufacturer());
      httpReq.addHeader("X-Polar-Device-OS-Version", PMAppInfo.getInstance().getOSVersion());
      httpReq.addHeader("X-Polar-Device-Model", PMAppInfo.getInstance().getDevice());
      httpReq.addHeader("X-Polar-Screen-Width", Integer.toString(PMAppInfo.getInstance()
          .getDisplayWidth()));
      httpReq.addHeader("X-Polar-Screen-Height", Integer.toString(PMAppInfo.getInstance()
          .getDisplayHeight()));
      httpReq.addHeader("X-Polar-User", PolarConfigEngine.getInstance().getUID());
      httpReq.addHeader("X-Polar-Carrier", PMAppInfo.getInstance().getCarrier());
    }

  }

  // Posts a log to the debug mail service, which sends it on as an attachment
  public static boolean sendDebugEmail(String emailAddress, String log, String fileName,
      String subject) {
    // Stays false unless the POST completes with status 200; every exception, network or encoding,
    // is swallowed and also yields false.
    boolean sent = false;

    try {
      DefaultHttpClient httpclient = new DefaultHttpClient();
      String postURLString = "http://maillog.example/dev/maillog/post.php";
      List<NameValuePair> nameValuePostBody = new ArrayList<NameValuePair>();
      nameValuePostBody.add(new BasicNameValuePair("subject", subject));
      nameValuePostBody.add(new BasicNameValuePair("attachment_file_name", fileName));
      nameValuePostBody.add(new BasicNameValuePair("body_text", "See file attached."));
      nameValuePostBody.add(new BasicNameValuePair("address", emailAddress));
      nameValuePostBody.add(new BasicNameValuePair("log", log));

      HttpPost post = new HttpPost(postURLString);
      // The five fields are sent as a UTF-8 form-encoded body, with the log text in "log" and its
      // attachment name in "attachment_file_name".
      UrlEncodedFormEntity postBody = new UrlEncodedFormEntity(nameValuePostBody, HTTP.UTF_8);
      post.setEntity(postBody);

      HttpResponse response = httpclient.execute(post);
      StatusLine status = response.getStatusLine();
      int statusCode = status.getStatusCode();
      switch (statusCode) {
      case HttpStatus.SC_OK:
        sent = true;
        break;
      default:
      }
    }
    catch (Exception ex) {
    }
    return sent;
  }
}
