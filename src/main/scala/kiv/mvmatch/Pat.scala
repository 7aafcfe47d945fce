package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch

/**
 * A pattern for objects of type T: a T in which metavariables may stand in some places.
 * patmatch extends a match so that the pattern, instantiated with it, gives the object (or fails);
 * apply_patmatch instantiates the pattern with the bindings of a match.
 */
trait Pat[T] {
  def patmatch(obj: T, mt: MVMatch): MVMatch
  def apply_patmatch(mt: MVMatch): T
}
