package kiv.parserv11

import beaver._

/**
 * Tables are built once, on first access, and shared by every parser.
 */
object GeneratedParserv11 {
  /** Parsing tables of the generated Beaver parser. */
  val PARSING_TABLES = new ParsingTables(classOf[GeneratedParserv11])
}
