/*
 * Source-only annotation for search codes 1 to 3, with helpers mapping menu positions 0 to 2 onto
 * those codes and back.
 */
package it.dorrozo.dating.model.typedef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SearchGender {

    int[] searchCodes = {1, 2, 3};

    final class Util {
        private Util() {
        }

        /**
         * Convert menu order to code.<br />
         * Menu:<br />
         * 0. Men<br />
         * 1. Women<br />
         * 2. Both
         */
        @SearchGender
        public static int toSearchGender(int index) {
            // Index 0 gives 1, 1 gives 2, 2 gives 3; default shares case 0, so any other index,
            // such as 7 or -1, yields 1.
            switch (index) {
                default:
                case 0:
                    return 1;
                case 1:
                    return 2;
                case 2:
                    return 3;
            }
        }

        /**
         * Convert code to menu order.<br />
         * Menu:<br />
         * 0. Men<br />
         * 1. Women<br />
         * 2. Both
         */
        public static int fromSearchGender(@SearchGender int code) {
            // Inverse of toSearchGender; unknown codes such as 0 or 9 fall to default, which
            // shares case 1, and give index 0.
            switch (code) {
                default:
                case 1:
                    return 0;
                case 2:
                    return 1;
                case 3:
                    return 2;
            }
        }
    }
}
