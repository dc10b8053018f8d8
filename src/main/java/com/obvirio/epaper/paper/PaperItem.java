package com.obvirio.epaper.paper;

/**
 * Parameter type of BasePaperInfoActivity's (unused) valueChanged callback; it carries nothing.
 */
public class PaperItem {
}
