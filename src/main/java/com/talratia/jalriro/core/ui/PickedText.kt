package com.talratia.jalriro.core.ui

/** A picked text file: its display name and contents (null if it couldn't be read). */
class PickedText(val name: String, val text: String?)
