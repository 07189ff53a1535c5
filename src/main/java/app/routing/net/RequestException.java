/*
 * An IOException subtype with no state of its own, which request callers catch as a separate case.
 */
package app.routing.net;

import java.io.IOException;

public class RequestException extends IOException {

}
