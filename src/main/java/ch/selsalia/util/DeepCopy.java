package ch.selsalia.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required so the annotation can be read through reflection at copy time. It
 * may annotate fields only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DeepCopy {

    /**
     * set to true if the field should not be copied in any case
     * @return false if not set
     */
    boolean skip() default false;
    /**
     * if the field is mapped then this id will be inserted in the target
     * otherwise it will be discarded in the target method
     * 
     * @return the name of the target field
     */
    String targetID() default "";
}
