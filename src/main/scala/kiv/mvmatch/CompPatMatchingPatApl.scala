/*
 * Compiles a procedure-call pattern once into a matcher closure that matches the call's output,
 * var and value parameter lists, in that order, threading one MVMatch through all three.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.Apl

import CompPatMatching._

//Procedure call
trait CompPatMatchingPatApl { self : PatApl =>
  def comp_patmatch : (Apl, MVMatch) => MVMatch =
    {
      val cmatchmv_fs1 = patavalueparams.map(_.comp_patmatch)
      val cmatchmv_fs2 = patavarparams.map(_.comp_patmatch)
      val cmatchmv_fs3 = pataoutparams.map(_.comp_patmatch)
      (cobj : Apl, matcher : MVMatch) =>
        reduce_matchfs_list(cmatchmv_fs1, cobj.avalueparams,
          reduce_matchfs_list(cmatchmv_fs2, cobj.avarparams,
            reduce_matchfs_list(cmatchmv_fs3, cobj.aoutparams, matcher)))
    }
}
