package coldfusion.tagext;

import java.io.IOException;

import coldfusion.runtime.NeoException;

/**
 * A tag could not write its output to the page.
 */
public class OutputException extends NeoException {
    public OutputException(IOException cause) {
        super(cause);
    }
}
