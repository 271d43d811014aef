/* Part of the Google API client stand-in (see services.drive.Drive): the JSON reader of the replies. */
package com.google.api.client.json.gson;

public class GsonFactory {
}
