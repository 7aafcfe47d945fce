/*
 * Holds a parsed datasort definition and collects the types and comments of the sort and its
 * constructors.
 */
package kiv.parser
import kiv.util.KivType

//Datasort
case class PreDatasortdef(datatyco: PreTyCo, typevarlist: List[PreTyOv], preconstructordeflist: List[PreConstructorDef], datatycocomment: StringAndLocation, with_setters: Boolean)
  extends KivType {
  /**
   * The sort applied to its own type variables comes first, then each constructor's types in
   * order.
   */
  def pretypes : List[PreType] = {PreTyAp(datatyco, typevarlist) :: (preconstructordeflist flatMap (_.pretypes))}
  def kivComments: List[StringAndLocation] = {
    val comLocs = datatycocomment :: (preconstructordeflist flatMap (_.kivComments))
    // Comments at ZeroLocation are left out.
    comLocs.filterNot(_.loc == ZeroLocation)
  }
}
