/*
 * Source-only marker annotation, dropped by the compiler before runtime.
 */
package it.dorrozo.dating.model.typedef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PrivatePicAnswer {

}
