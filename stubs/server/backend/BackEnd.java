// Stand-in for the app's own back end, which can't be had: a small working replacement on the JDK's HttpServer.
// It serves every placeholder host name of the app (stubs/hosts points them at 127.0.0.1) on port 80, and on 443
// with the self-signed certificate in stubs/server/keystore.p12. Runs in the tests' JVM, or on its own (main).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackEnd
{
	public interface Route
	{
		void handle(Request r) throws Exception;
	}

	private static BackEnd running;

	public final Store store;
	public final Live live;
	public final Books books;
	final Shelf shelf;
	public final Pages pages;
	public final Notices notices;
	private final Map<String, Route> routes = new HashMap<>();

	private BackEnd(File data) throws Exception
	{
		store = new Store(data);
		books = new Books(data);
		new Accounts(this);
		shelf = new Shelf(this);
		new Library(this);
		BookFiles files = new BookFiles(this);
		new Study(this, files);
		new Words(this, files);
		live = new Live(this, files);
		new Scan(this);
		notices = new Notices(this, data);
		pages = new Pages(this);
	}

	/** Starts the back end once per JVM; later calls return the running one. */
	public static synchronized BackEnd start() throws Exception
	{
		if (running == null)
		{
			File base = new File(System.getProperty("backend.dir", "stubs/server"));
			BackEnd be = new BackEnd(new File(base, "data"));
			be.listen(base);
			running = be;
		}
		return running;
	}

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("back end listening on 127.0.0.1:80, :443 and :8090");
	}

	/** Registers a handler for a path, and for one value of its "action" or "flag" parameter where key is given. */
	void on(String path, String key, Route route)
	{
		routes.put(key == null ? path : path + "|" + key, route);
	}

	private void listen(File base) throws Exception
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(base, "keystore.p12")))
		{
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS", tlsProvider());
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::serve);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
	}

	/** Under Robolectric the JVM's TLS is Conscrypt; a server context from another provider then fails its handshakes. */
	private static Provider tlsProvider() throws Exception
	{
		try
		{
			return (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance();
		}
		catch (ClassNotFoundException e)
		{
			return SSLContext.getDefault().getProvider();
		}
	}

	private void serve(HttpExchange ex)
	{
		try
		{
			Request r = new Request(ex);
			Route route = find(r);
			if (route == null)
				r.status(404);
			else
				synchronized (store)
				{
					route.handle(r);
				}
			if (!r.answered)
				r.json(new HashMap<>());
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			try
			{
				ex.sendResponseHeaders(500, -1);
			}
			catch (Exception ignored)
			{
			}
		}
		finally
		{
			ex.close();
		}
	}

	private Route find(Request r)
	{
		for (String key : new String[] { "action", "flag" })
		{
			Route route = routes.get(r.path + "|" + r.param(key));
			if (route != null)
				return route;
		}
		Route route = routes.get(r.path);
		if (route != null)
			return route;
		int slash = r.path.lastIndexOf('/');
		return slash > 0 ? routes.get(r.path.substring(0, slash + 1) + "*") : null;
	}
}
