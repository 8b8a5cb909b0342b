/*
 * Source-only annotation whose implicitly static field lists the accepted codes, 1 and 2.
 */
package it.dorrozo.dating.model.typedef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Gender {

    int[] validCodes = {1, 2};

    final class Util {
        private Util() {
        }
    }
}
