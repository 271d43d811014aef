/* Part of the Google API client stand-in (see services.drive.Drive): how requests reach the server, here the drives on this machine. */
package com.google.api.client.http;

public class HttpTransport {
}
