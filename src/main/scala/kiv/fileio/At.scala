package kiv.fileio

import kiv.util.KivType
//Parsing and persistence of objects in a non-functional context.

/**
 * An atom of the files Save writes and Load reads: a number, boolean, symbol or string, a class
 * name (ClassNameAt) that starts the fields of an object, a reference to an object written before
 * (ObjectAt), the length of an array (ArrayAt) or the empty list (NilAt). KIVWriter.formatAt
 * writes an atom as one letter followed by its text, KIVReader.readAt reads it back.
 */
abstract class At extends KivType {
  /** The value the atom stands for (a number, string, symbol, ...). */
  def content: Any
}
