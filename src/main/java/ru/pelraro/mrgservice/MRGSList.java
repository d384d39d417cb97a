package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * List of MRGService.
 */
public class MRGSList extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
