package kiv.simplifier

import kiv.expr._
import kiv.proof.Fmainfo0

/**
 * Destructive setters of a structured sequent with formula infos: they change this object in
 * place (the set... methods of StructseqWithFmainfos copy instead).
 */
trait SimpAllEnvStructseqWithFmainfos { this: StructseqWithFmainfos =>
  def dset_anteqs(x: List[(Expr, Fmainfo0)]): Unit = anteqs = x
  def dset_antpreds(x: List[(Expr, Fmainfo0)]): Unit = antpreds = x
  def dset_antothers(x: List[(Expr, Fmainfo0)]): Unit = antothers = x
  def dset_antdls(x: List[(Expr, Fmainfo0)]): Unit = antdls = x
  def dset_suceqs(x: List[(Expr, Fmainfo0)]): Unit = suceqs = x
  def dset_sucpreds(x: List[(Expr, Fmainfo0)]): Unit = sucpreds = x
  def dset_sucothers(x: List[(Expr, Fmainfo0)]): Unit = sucothers = x
  def dset_sucdls(x: List[(Expr, Fmainfo0)]): Unit = sucdls = x
}
