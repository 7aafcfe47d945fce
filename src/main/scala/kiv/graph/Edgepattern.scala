package kiv.graph

/**
 * The stroke of an edge in a drawn graph: Solid, Dashed or Dotted.
 */
abstract class Edgepattern
