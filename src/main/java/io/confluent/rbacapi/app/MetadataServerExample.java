package io.confluent.rbacapi.app;

import io.confluent.security.test.utils.RbacClusters;

import java.util.Arrays;
import java.util.List;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/**
 * Starts a metadata cluster whose broker hosts the Metadata Service on the given port, with a
 * FILE user store of the given users (password = user name; "kafka" is the super user), and
 * serves until stopped. Arguments: port [user ...].
 */
public class MetadataServerExample {

  public static void main(String[] args) throws Exception {
    String port = args.length > 0 ? args[0] : "8090";
    List<String> users = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
    RbacClusters.Config config = KafkaConfigTool.justHash("kafka", users)
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners",
            MdsTestUtil.DEFAULT_HTTP_HOST + ":" + port);
    RbacClusters rbacClusters = new RbacClusters(config);
    Runtime.getRuntime().addShutdownHook(new Thread(rbacClusters::shutdown));
    System.out.println("Metadata Service of cluster " + rbacClusters.metadataClusterId()
        + " at " + MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":"
        + MdsTestUtil.lookupActualMdsPort(rbacClusters) + "; stop with Ctrl-C");
    Thread.currentThread().join();
  }
}
