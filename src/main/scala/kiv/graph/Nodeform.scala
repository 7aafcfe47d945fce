package kiv.graph

/**
 * The outline of a node in a drawn graph: Boxform, Circleform, Ellipseform or Rhombusform.
 */
abstract class Nodeform
