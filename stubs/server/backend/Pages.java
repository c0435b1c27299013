// Part of the stand-in for the app's own back end: the update check, WeChat Pay (not rebuilt: it always answers
// unpaid) and the small web pages the app's WebViews open.
package backend;

public class Pages
{
	/** The room the course pages link to (a live classroom of the live-class stand-in). */
	static final int COURSE_ROOM = 101;

	/** The newest app version offered by the update check; the app's own versionCode (1) offers no update. */
	public int versionCode = 1;

	private final Books books;

	Pages(BackEnd be)
	{
		books = be.books;
		be.on("/mobile/interface/version.jsp", null, r -> r.json(Accounts.map("state", 1, "VersionCode", versionCode,
				"Path", "http://update.example/download/evvino.apk", "info", "")));
		be.on("/pay/wxpayapi/", null, r -> r.json(Accounts.map("return_code", "FAIL", "return_msg", "暂不支持微信支付")));
		be.on("/cr/gauntlet/index.jsp", null, r -> r.html(page("励志",
				link("yibaiyi-course://room/" + COURSE_ROOM, "直播课程") + link("yibaiyi-365://vip", "会员")
						+ link("yibaiyi-inspirit://home", "励志") + link("yibaiyi-tab://4", "书库")
						+ link("yibaiyi-book://share/" + firstBook(), "推荐书籍"))));
		be.on("/m/column/oral/course-ios.html", null, r -> r.html(page("推荐课程",
				link("yibaiyi-course://room/" + COURSE_ROOM, "进入直播教室")
						+ link("http://www.course-site.example/order/pay/bymobile.aspx?subproductid=7104&payouttypeid=1", "购买课程"))));
		be.on("/order/pay/bymobile.aspx", null, r -> r.html(page("购买课程",
				"<p>暂不支持在线购买课程。</p>" + link("yibaiyi-course://room/" + COURSE_ROOM, "进入直播教室"))));
		be.on("/m/app/share.jsp", null, this::share);
		be.on("/pay/vip.jsp", null, r -> r.html(page("会员购买", "<p>会员 365 元</p>" + link("yibaiyi-pay://vip", "微信支付"))));
		be.on("/pay/book.jsp", null, this::buyBook);
		be.on("/m/app/test.jsp", null, r -> r.html(page("学情测评", "<p>学情测评尚未开放。</p>")));
		be.on("/m/app/privacy.jsp", null, r -> r.html(page("隐私政策", "<p>本应用只保存学习所需的账号与学习记录。</p>")));
		be.on("/m/app/testinfo.jsp", null, r -> r.html(page("测试信息", "<p>暂无测试信息。</p>")));
		be.on("/m/app/find.jsp", null, r -> r.html(page("发现",
				link("yibaiyi-book://share/" + firstBook(), "推荐书籍") + link("yibaiyi-course://room/" + COURSE_ROOM, "直播课程")
						+ link("yibaiyi-365://vip", "会员") + link("yibaiyi-inspirit://home", "励志") + link("yibaiyi-tab://4", "书库"))));
	}

	private int firstBook()
	{
		return books.all.keySet().iterator().next();
	}

	private void share(Request r) throws Exception
	{
		Books.Book b = books.get(r.intParam("id"));
		r.html(b == null ? page("分享", "<p>没有找到这本书。</p>")
				: page(b.name, "<p>" + b.name + " " + b.author + "</p>" + link("yibaiyi-book://share/" + b.id, "在应用中打开")));
	}

	private void buyBook(Request r) throws Exception
	{
		Books.Book b = books.get(r.intParam("bookid"));
		r.html(b == null ? page("购买课本", "<p>没有找到这本书。</p>")
				: page("购买课本", "<p>" + b.name + "</p>" + link("yibaiyi-pay://book/" + b.id, "微信支付")));
	}

	private static String page(String title, String body)
	{
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	private static String link(String href, String text)
	{
		return "<p><a href=\"" + href + "\">" + text + "</a></p>";
	}
}
