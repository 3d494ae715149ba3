import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.sydatro.pubsub.AppCallback;
import com.sydatro.pubsub.TBP2PSubscriber;

/**
 * Example: subscribes to the subjects on one server and prints each message.
 *
 * Run: java -cp target/classes examples/Subscribe.java HOST PORT SUBJECT...
 * When standard input ends, it unsubscribes all and stops.
 */
public class Subscribe {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java -cp target/classes examples/Subscribe.java HOST PORT SUBJECT...");
            System.exit(2);
        }
        TBP2PSubscriber subscriber = new TBP2PSubscriber();
        subscriber.addCommandChannel(args[0], Integer.parseInt(args[1]));
        subscriber.registerCallback(new AppCallback() {
            public int callback(String rawMessage, String subject, String data) {
                System.out.println(subject + ": " + data);
                return 0;
            }
        });
        for (int i = 2; i < args.length; i++) {
            System.out.println("subscribe " + args[i] + ": " + (subscriber.subscribe(args[i]) ? "ok" : "failed"));
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (in.readLine() != null) {
        }
        subscriber.unsubscribeAll();
        subscriber.requestStop();
        // The receivers stop at their next message, so the program does not wait for them.
        System.exit(0);
    }
}
