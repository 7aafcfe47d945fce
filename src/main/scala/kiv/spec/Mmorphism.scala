/*
 * Wraps a single Morphism as a Mapmorph case, parallel to Mmapping.
 */
package kiv.spec

case class Mmorphism(mmorphism : Morphism) extends Mapmorph
