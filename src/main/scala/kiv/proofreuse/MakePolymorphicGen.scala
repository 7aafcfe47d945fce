package kiv.proofreuse

import kiv.expr._
import kiv.spec.Gen

/* Conversion of generator clauses into polymorphic ones.
   Operations that do not convert to an instantiated operation are dropped. */

trait MakePolymorphicGen {

self: Gen =>

  def make_polymorphic:Gen = {
    // An op whose conversion is no longer an InstOp is dropped from the generator, such as c
    // becoming .head applied to [].
    def make_polymorphic_op(op:NumOp):Option[NumOp] = {
      val iop = op.toInstOp
      val polyiop = iop.make_polymorphic
      if(polyiop.instopp) Some(polyiop.rawop) else None
    }
    new Gen(gensortlist.map(_.make_polymorphic),genconstlist.flatMap(make_polymorphic_op(_)),genfctlist.flatMap(make_polymorphic_op(_)).map(_.asInstanceOf[Op]),freep)
  }

}
// MakePolymorphicGen
