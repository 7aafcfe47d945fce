/*
 * Factory methods that each build one kind of contract, passing their arguments to the constructor
 * unchanged and in the same order. The plain partial and total forms take a name, a precondition
 * and a postcondition. The struct and wf variants also take a structbound.
 */
package kiv.spec

import kiv.expr.Expr

object ContractConstrs {

  def mkpartialcontract(name: String, precondition: Expr, postcondition: Expr) = 
    new Partialcontract(name, precondition, postcondition)
  
    def mktotalcontract(name: String, precondition: Expr, postcondition: Expr) = 
    new Totalcontract(name, precondition, postcondition)

  def mktotalstructcontract(name: String, precondition: Expr, postcondition: Expr, structbound: Expr) = 
    new Totalstructcontract(name, precondition, postcondition, structbound)

  def mktotalwfcontract (name: String, precondition: Expr, postcondition: Expr, structbound: Expr) = 
    new Totalwfcontract (name, precondition, postcondition, structbound)

   // The rgi variants put rely, guarantee and inv between the precondition and the postcondition,
   // so argument order matters here.
   def mktotalrgicontract (name: String, precondition: Expr, rely: Expr, guarantee: Expr, inv:Expr, postcondition: Expr) = 
    new Totalrgicontract (name, precondition, rely, guarantee, inv, postcondition)

  def mkpartialrgicontract (name: String, precondition: Expr, rely: Expr, guarantee: Expr, inv:Expr, postcondition: Expr) = 
    new Partialrgicontract (name, precondition, rely, guarantee, inv, postcondition)

}
