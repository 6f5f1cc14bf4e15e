package com.soltavex.j2me;

/**
 * Empty base class; AppController extends it and inherits nothing from it.
 */
public class Placeholder {}
