package kiv.editor

import sun.rmi.transport.tcp.TCPDirectSocketFactory

import java.net._
import java.rmi.registry.{LocateRegistry, Registry}
import java.rmi.server.{RMIClientSocketFactory, RMIServerSocketFactory}

/** A client socket factory forcing RMI to only connect to localhost */
class LocalhostTCPDirectSocketFactory extends TCPDirectSocketFactory with Serializable {
  private val serialVersionUID = 1L

  /** Only connect back on localhost */
  override def createSocket(host: String, port: Int): Socket = {
    // The host argument is ignored; only the port is taken from the caller.
    new Socket("127.0.0.1", port)
  }
}

/**
 * Helper object that creates a localhost-only registry,
 * i.e. a registry that listens to connections from localhost
 * and only from localhost.
 */
object LocalhostRMIRegistry extends RMIServerSocketFactory {
  def createLocalhostRegistry(port:Int, nr_tries: Int): Registry = {
    try {
      LocateRegistry.createRegistry(port, clientSocketFactory, serverSocketFactory)
    } catch {
      case e: Throwable =>
        // Tries nr_tries times in total, one second apart, on any Throwable; e.g. nr_tries 3
        // rethrows the last error after about 2 s.
        if (nr_tries <= 1) {
          throw e
        } else {
          Thread.sleep(1000)
          createLocalhostRegistry(port, nr_tries - 1)
        }
    }
  }

  val clientSocketFactory: RMIClientSocketFactory = new LocalhostTCPDirectSocketFactory

  val serverSocketFactory: RMIServerSocketFactory = LocalhostRMIRegistry

  override def createServerSocket(port: Int): ServerSocket = {
    // A backlog of 0 makes ServerSocket use its default backlog.
    new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"))
  }
}
