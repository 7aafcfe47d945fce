package kiv.fileio

/**
 * Immutable record; equality and copy come from being a case class.
 */
case class Project(name: String, path: String, category: String)
