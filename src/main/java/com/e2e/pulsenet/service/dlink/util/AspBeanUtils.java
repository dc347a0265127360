package com.e2e.pulsenet.service.dlink.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains utilities for collecting ASP Bean types and to generated checksums 
 * 
 */
public class AspBeanUtils {

	private static final Logger logger = LoggerFactory.getLogger(AspBeanUtils.class);
    
    
    
    /**
     * Looks up a public no-argument method by name, including inherited ones, and invokes it on
     * the bean. Lookup and invocation failures reach the caller, and a null bean throws
     * NullPointerException.
     */
    public static Object invokeParameterlessGetMethod(Object bean, String getMethod) 
    		throws IllegalArgumentException, IllegalAccessException,  InvocationTargetException, SecurityException, NoSuchMethodException {
    	
    	Method method = bean.getClass().getMethod(getMethod, (Class[]) null);
        return method.invoke(bean, (Object[]) null);
    }
    
    /**
     * Creates a checksum for the supplied Object. The Object can be any bean (i.e. there is not need for
     * it to implement any specific interface). The function uses reflection to gather the fields declared
     * by the Object's class (inherited fields are not considered). The method will use the 
     * fields' getter method to obtain the value to include in the checksum. 
     */
  
    public static int calculateChecksumForBean(Object bean) {
        // A null bean gives 0, the same result as a bean whose getters all return null.
        if (bean == null) {
            return 0;
        }
        
        int checksum = 0;
        Field[] fields = bean.getClass().getDeclaredFields();
        if (! ArrayUtils.isEmpty(fields)) {
            for (int i=0; i<fields.length; i++) {                
                Field field = fields[i];
                if (! Modifier.isTransient(field.getModifiers())) {
                    try {
                    	// The getter name is built from the field name without its first character
                    	String fieldName = field.getName().substring(1);
                        Object response = invokeParameterlessGetMethod(bean, "get" + fieldName);
                        if (response != null) {                            
                            // Each value is weighted by field position plus 3, so reordering
                            // fields changes the checksum. For example, a hash of 10 at index 0
                            // adds 30. Sums wrap silently on int overflow.
                            checksum += response.hashCode() * (i + 3);    
                        }
                    } catch (Exception e) {
                        // A field whose getter fails is logged and left out, so the checksum
                        // covers only the readable fields.
                        logger.error("Could not get ASP parameter for field " + field, e);
                    }                    
                }
            }
        }
        else {
            // A class that declares no fields falls back to the bean's own hashCode.
            checksum = bean.hashCode();
        }
        
        return checksum;
    }     
}
