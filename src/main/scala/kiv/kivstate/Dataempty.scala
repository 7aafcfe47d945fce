/*
 * Datadata case that holds no data; its member returns the object itself.
 */
package kiv.kivstate
   
case object Dataempty extends Datadata {
  def Dataempty: Datadata = this
}
