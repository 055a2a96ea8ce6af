/*
 * Reads, through reflection, the parameter names a data-driven test class expects and the output
 * parameters its test methods declare. Input names come either from public fields with JUnit's
 * Parameterized.Parameter annotation, ordered by that annotation's index, or from the ALM
 * annotations on the parameters of a single public constructor that takes arguments. Output names
 * come from @OutputParameters on a public no-argument method, and each must name a public field;
 * getOutputParametersData then reads those fields from a test instance. Classes are looked up by
 * name with Class.forName.
 */
package com.hp.lft.unittesting.datadriving;

import com.hp.lft.unittesting.OutputParameters;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

class Reflector {

    /**
     * Only public constructors with at least one parameter are counted; none gives an empty list
     * and more than one is rejected. The one left must take exactly mappedParametersCount
     * parameters, each with an ALM annotation naming a non-empty parameter, otherwise
     * InvalidCtorParamAnnotationsCountException is thrown. Names come back in constructor
     * parameter order.
     */
    static ArrayList<String> getParametersFromPublicConstructor(String className, int mappedParametersCount) throws ClassNotFoundException, DataSourceException {
        int ctorCount = 0;
        Class<?> cls = Class.forName(className);
        Constructor<?>[] ctors = cls.getConstructors();
        Constructor<?> theOnlyPublicCtor = null;
        for (Constructor<?> ctor : ctors) {
            String modifiers = Modifier.toString(ctor.getModifiers());
            if(! modifiers.contains("public")) {
                continue;
            }
            if (ctor.getParameterTypes().length == 0) {
                continue;
            }
            theOnlyPublicCtor = ctor;
            ctorCount++;
        }

        ArrayList<String> parameterList = new ArrayList<>();

        if (ctorCount == 0) {
            return parameterList;
        }

        if (ctorCount > 1) {
            throw new DataSourceException("Wrong number of public constructors");
        }

        Annotation[][] annotations = theOnlyPublicCtor.getParameterAnnotations();

        // getParameterAnnotations has one entry per constructor parameter, so this compares the
        // constructor's arity with the number of data columns.
        if (annotations.length != mappedParametersCount) {
            throw new InvalidCtorParamAnnotationsCountException();
        }

        for (Annotation[] annotationsPerParam : annotations) {
            boolean found = false;
            String parameterName = "";
            for (Annotation annotation : annotationsPerParam) {
                if (annotation instanceof ALM) {
                    found = true;
                    ALM paramAnnotation = (ALM) annotation;
                    parameterName = paramAnnotation.parameter();
                    break;
                }
            }

            // An ALM annotation with an empty parameter name counts as missing.
            if (!found || parameterName.isEmpty()) {
                throw new InvalidCtorParamAnnotationsCountException();
            }

            parameterList.add(parameterName);
        }

        return parameterList;
    }

    /**
     * Maps each annotation index to its field name, then lists names for indexes 0 up to the
     * number of matched fields. Indexes should run 0..n-1: fields at indexes 0 and 2 give [name0,
     * null], and a repeated index keeps the last field seen.
     */
    static ArrayList<String> getParametersFromPublicFields(String className) throws ClassNotFoundException {
        Class<?> cls = Class.forName(className);
        Map<Integer, String> paramFieldsMap = new LinkedHashMap<>();
        // getFields returns public fields, inherited ones included, in no guaranteed order, so the
        // order comes only from the annotation index.
        Field[] fields = cls.getFields();
        for (Field field : fields) {
            String modifiers = Modifier.toString(field.getModifiers());
            if(! modifiers.contains("public")) {
                continue;
            }
            Annotation[] annotations = field.getAnnotations();
            for (Annotation annotation : annotations) {
                String annotationText = annotation.toString();
                // Matching depends on the annotation's toString text, which differs between JDKs:
                // "Parameterized$Parameter(value=1)", "Parameterized$Parameter(1)" or "Parameterized.Parameter(1)".
                if (!annotationText.replace('$', '.').contains("org.junit.runners.Parameterized.Parameter(")) {
                    continue;
                }

                // The parameter index is taken from the annotation's string form, after '=' (or '(' when
                // there is none) and before the closing ')'.
                int indexOfValueStart = Math.max(annotationText.indexOf("="), annotationText.indexOf("("));
                // Example: "...Parameterized$Parameter(value=1)" or "...Parameter(1)" yields "1". A non-numeric value
                // throws NumberFormatException.
                int indexOfPr = annotationText.lastIndexOf(")");
                String val = annotationText.subSequence(indexOfValueStart + 1, indexOfPr).toString();
                // Only the first matching annotation on a field is used.
                paramFieldsMap.put(Integer.valueOf(val), field.getName());
                break;
            }
        }

        ArrayList<String> parameterList = new ArrayList<>();

        int size = paramFieldsMap.size();
        for (int i = 0; i < size; i++) {
            parameterList.add(paramFieldsMap.get(i));
        }

        return parameterList;
    }

    static String[] getExistingOutputParameterNames(String className, String methodName)
            throws DataSourceException {

        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            String message = String.format("Class '%s' is not found", className);
            throw new DataSourceException(className, "", message, e);
        }

        Method method;
        try {
            method = cls.getMethod(methodName);
        } catch (NoSuchMethodException e) {
            String message = String.format("Method '%s' is not found in class '%s'", methodName, className);
            throw new DataSourceException(className, methodName, message, e);
        }
        if (!method.isAnnotationPresent(OutputParameters.class)) {
            return null;
        }

        OutputParameters annotation = method.getAnnotation(OutputParameters.class);
        if (annotation == null || annotation.value() == null) {
            return null;
        }

        String[] outputParamNames = annotation.value();

        for (String outputParamName : outputParamNames) {
            try {
                cls.getField(outputParamName);
            } catch (NoSuchFieldException e) {
                String message = String.format("Field '%s' defined as output parameter of method '%s' but not found in class '%s'",
                         outputParamName, methodName, className);
                throw new DataSourceException(className, methodName, message, e);
            }
        }

        return outputParamNames;
    }

    static Map<String, String> getOutputParametersData(Object testClass, String methodName)
            throws DataSourceException {

        Class<?> cls = testClass.getClass();
        String className = cls.getName();

        Method method = null;
        try {
            method = cls.getMethod(methodName);
        } catch (NoSuchMethodException e) {
            String message = String.format("Method '%s' is not found in class '%s'", methodName, className);
            throw new DataSourceException(message, e);
        }
        if (!method.isAnnotationPresent(OutputParameters.class)) {
            return null;
        }

        OutputParameters annotation = method.getAnnotation(OutputParameters.class);
        if (annotation == null || annotation.value() == null) {
            return null;
        }

        String[] outputParamNames = annotation.value();
        Map<String, String> outputParameters = new LinkedHashMap<>();
        for (String outputParamName : outputParamNames) {
            try {
                Field field = cls.getField(outputParamName);
                String fieldValue = Objects.toString(field.get(testClass), null);
                outputParameters.put(outputParamName, fieldValue);
            } catch (NoSuchFieldException e) {
                String message = String.format("Field '%s' defined as output parameter of method '%s' but not found in class '%s'",
                        outputParamName, methodName, className);
                throw new DataSourceException(message, e);
            } catch (IllegalAccessException e) {
                String message = String.format("Cannot access field '%s' of class '%s'", outputParamName, className);
                throw new DataSourceException(message, e);
            }
        }

        return outputParameters;
    }
}
