// Stand-in for the vendor broker's HTTP server (not on Maven Central): Jetty 9.4 serving the
// JAX-RS applications handed to it (the Metadata Service) on the configured http and https
// listeners.
package io.confluent.http.server;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Application;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.servlet.ServletContainer;

public class KafkaHttpServerImpl {
  private final List<? extends Application> applications;
  private final KafkaHttpServerConfig config;
  private final CountDownLatch started = new CountDownLatch(1);
  private final CountDownLatch stopped = new CountDownLatch(1);
  private Server server;
  private volatile Throwable error;

  public KafkaHttpServerImpl(List<? extends Application> applications, KafkaHttpServerConfig config) {
    this.applications = applications;
    this.config = config;
  }

  /** Starts serving; calling it again once started does nothing. */
  public synchronized void start() {
    if (server != null) {
      return;
    }
    server = new Server();
    try {
      for (String listener : config.listeners()) {
        URI uri = URI.create(listener);
        ServerConnector connector = "https".equals(uri.getScheme())
            ? new ServerConnector(server, sslContextFactory()) : new ServerConnector(server);
        connector.setHost(uri.getHost());
        connector.setPort(uri.getPort());
        server.addConnector(connector);
      }
      ServletContextHandler context = new ServletContextHandler();
      for (Application application : applications) {
        context.addServlet(new ServletHolder(new ServletContainer(
            org.glassfish.jersey.server.ResourceConfig.forApplication(application))), "/*");
      }
      server.setHandler(context);
      server.start();
    } catch (Throwable e) {
      error = e;
    } finally {
      started.countDown();
    }
  }

  private SslContextFactory.Server sslContextFactory() {
    SslContextFactory.Server factory = new SslContextFactory.Server();
    factory.setKeyStorePath(config.getString(KafkaHttpServerConfig.SSL_KEYSTORE_LOCATION));
    factory.setKeyStorePassword(config.getPassword(KafkaHttpServerConfig.SSL_KEYSTORE_PASSWORD).value());
    factory.setKeyStoreType(config.getString(KafkaHttpServerConfig.SSL_KEYSTORE_TYPE));
    factory.setKeyManagerPassword(config.getPassword(KafkaHttpServerConfig.SSL_KEY_PASSWORD).value());
    return factory;
  }

  public void awaitStarted() throws InterruptedException {
    started.await(config.startTimeoutMs(), TimeUnit.MILLISECONDS);
  }

  /** The port of the first listener, -1 until it is bound. */
  public int getPrimaryPort() {
    if (server == null || error != null || !server.isStarted()) {
      return -1;
    }
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public Throwable getError() {
    return error;
  }

  public synchronized void stop() {
    try {
      if (server != null) {
        server.stop();
      }
    } catch (Exception e) {
      error = e;
    } finally {
      stopped.countDown();
    }
  }

  public void awaitStopped() throws InterruptedException {
    stopped.await(config.startTimeoutMs(), TimeUnit.MILLISECONDS);
  }
}
