/*
 * Mixin that computes a node's overall source span from the overridable locations plus the mutable
 * pp_mixin.
 */
package kiv.parser

trait SourceLocation {
  var pp_mixin : Location = ZeroLocation
  def locations : List[Location] = List()
  final def location: Option[Location] = {
    // Empty locations with a ZeroLocation pp_mixin give None; otherwise all spans merge into one
    // covering span, and append skips ZeroLocation, so it adds nothing to the result.
    if (locations.isEmpty)
      if(pp_mixin == ZeroLocation) None else Some(pp_mixin)
    else Some(locations.reduce(_ ++ _) ++ pp_mixin)
  }
}
