/*
 * Two plain case classes that only hold declaration data; neither defines methods, so equality,
 * copying and pattern matching come from the case-class defaults.
 */
package kiv.dataasm

import kiv.expr.{Expr, PExpr, Type}
import kiv.prog.{Call, Contract0, Fpl}

/**
 * The contract is an Option, so None stands for an operation without one.
 */
protected case class InferredPreOperationDeclaration(body : PExpr,
                                                     fpl : Fpl,
                                                     contract : Option[Contract0],
                                                     optionalreturntype : Type)

/**
 * Groups a parameter list, a call and a further guarantee expression.
 */
protected case class PreparedPreOperationDeclaration(fplWithState : Fpl,
                                                     fixAsmCall : Call,
                                                     additionalGuar : Expr)
