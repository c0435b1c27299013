// Part of the stand-in for the app's own back end: login, registration, passwords, sessions, profile and binding.
// WeChat's own server is not rebuilt: the code the app hands over stands for a WeChat identity.
package backend;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

class Accounts
{
	private final Store s;

	Accounts(BackEnd be)
	{
		s = be.store;
		be.on("/interface/login.jsp", null, this::login);
		be.on("/imgCode/", null, this::captcha);
		be.on("/interface/phone_code.jsp", null, this::sendCode);
		be.on("/mobile/interface/person.jsp", "1", r -> checkCode(r, true));
		be.on("/mobile/interface/person.jsp", "2", r -> checkCode(r, false));
		be.on("/mobile/interface/person.jsp", "3", this::resetPassword);
		be.on("/mobile/interface/person.jsp", "4",
				r -> r.json(map("isShowAppAd", s.showAd, "AppAdPicture", "http://images.example/ad.png")));
		be.on("/ad.png", null, r -> r.bytes("image/png", picture(Color.ORANGE, "AD")));
		be.on("/mobile/interface/reg.jsp", null, this::register);
		be.on("/service/", "isLogined", this::isLogined);
		be.on("/service/", "modifypassword", this::modifyPassword);
		be.on("/service/", "weixin_login", this::wxLogin);
		be.on("/service/", "get_user_info", this::userInfo);
		be.on("/service/", "bind_user_wx", this::bindUserWx);
		be.on("/service/", "un_bind_wx_user", this::unbindWx);
		be.on("/service/", "bind_wx_user", this::bindWxUser);
		be.on("/service/", "bindmobile", this::bindMobile);
		be.on("/service/", "edit_user_info", this::editInfo);
	}

	static Map<String, Object> map(Object... kv)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private void login(Request r) throws Exception
	{
		Store.User u = s.byName(r.param("username"));
		if (u == null || u.pwdMd5.isEmpty() || !u.pwdMd5.equalsIgnoreCase(Store.md5(r.param("password"))))
		{
			r.json(map("state", 1));
			return;
		}
		s.newSession(r, u);
		r.json(map("state", 2, "userId", u.id, "nickName", u.nick, "NeedEditInfo", u.needEditInfo));
	}

	private void captcha(Request r) throws Exception
	{
		String sid = r.cookies.containsKey("JSESSIONID") ? r.cookies.get("JSESSIONID") : s.token();
		String text = String.valueOf(1000 + s.random.nextInt(9000));
		s.captchas.put(sid, text);
		r.setCookie("JSESSIONID", sid);
		r.bytes("image/png", picture(Color.WHITE, text));
	}

	/** A small PNG with a word on a plain background. */
	static byte[] picture(Color background, String text) throws Exception
	{
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
		g.drawString(text, 10, 22);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}

	private void sendCode(Request r) throws Exception
	{
		String phone = r.param("phone");
		String expected = s.captchas.get(r.cookies.get("JSESSIONID"));
		boolean registering = "1".equals(r.param("validate"));
		if (expected == null || !expected.equalsIgnoreCase(r.param("imgCode")))
			r.json(map("state", 0, "msg", "图片验证码错误"));
		else if (!phone.matches("1\\d{10}"))
			r.json(map("state", 0, "msg", "手机号码格式错误"));
		else if (registering && s.byName(phone) != null)
			r.json(map("state", 0, "msg", "该手机号已注册"));
		else if (!registering && s.byName(phone) == null)
			r.json(map("state", 0, "msg", "该手机号未注册"));
		else
		{
			String code = String.valueOf(100000 + s.random.nextInt(900000));
			s.smsCodes.put(phone, code);
			System.out.println("back end: SMS code " + code + " to " + phone);
			r.json(map("state", 1, "msg", "发送成功"));
		}
	}

	private void checkCode(Request r, boolean registering) throws Exception
	{
		String phone = r.param("phone");
		String code = s.smsCodes.get(phone);
		if (code == null || !code.equals(r.param("code")))
			r.json(map("state", 1, "msg", "验证码错误"));
		else
		{
			s.verifiedPhones.add(phone);
			r.json(map("state", 2, "msg", registering ? "验证成功" : "验证成功"));
		}
	}

	private void register(Request r) throws Exception
	{
		String phone = r.param("phone");
		if (!s.verifiedPhones.remove(phone))
			r.json(map("state", 1, "msg", "请先验证手机号"));
		else if (s.byName(phone) != null)
			r.json(map("state", 1, "msg", "该手机号已注册"));
		else
		{
			Store.User u = s.addUser(phone, "", phone);
			u.pwdMd5 = r.param("pwd");
			r.json(map("state", 2, "msg", "注册成功"));
		}
	}

	private void resetPassword(Request r) throws Exception
	{
		String phone = r.param("phone"), pwd = r.param("pwd");
		Store.User u = s.byName(phone);
		if (u == null || !s.verifiedPhones.contains(phone)
				|| !Store.md5(phone + pwd + "YOUR_SIGNING_KEY").equalsIgnoreCase(r.param("key")))
			r.json(map("state", 1, "msg", "修改失败"));
		else
		{
			s.verifiedPhones.remove(phone);
			u.pwdMd5 = pwd;
			r.json(map("state", 2, "msg", "修改成功"));
		}
	}

	private void isLogined(Request r) throws Exception
	{
		Store.User u = s.current(r);
		r.json(u == null ? map("userId", 0, "desc", "您的账号已在其他设备登录，请重新登录") : map("userId", u.id, "desc", ""));
	}

	private void modifyPassword(Request r) throws Exception
	{
		Store.User u = s.current(r);
		if (u == null || r.param("password").isEmpty())
			r.json(map("code", 1));
		else
		{
			u.pwdMd5 = Store.md5(r.param("password"));
			r.json(map("code", 0));
		}
	}

	private void wxLogin(Request r) throws Exception
	{
		String wx = r.param("code");
		if (wx.isEmpty())
		{
			r.json(map("code", 1, "desc", "微信登录失败", "data", map("userid", 0)));
			return;
		}
		Store.User u = s.byWx(wx);
		if (u == null)
		{
			u = s.addUser("", "", "微信用户");
			u.name = "wx" + u.id;
			u.wxId = wx;
			u.wxNick = "微信用户";
		}
		s.newSession(r, u);
		r.json(map("code", 0, "desc", "", "data", map("userid", u.id)));
	}

	private void userInfo(Request r) throws Exception
	{
		Store.User u = s.current(r);
		if (u == null)
		{
			r.json(map("code", 1, "desc", "请先登录"));
			return;
		}
		int wxState = u.pwdMd5.isEmpty() ? 1 : u.wxId.isEmpty() ? 2 : 3;
		r.json(map("code", 0, "desc", "", "UserName", u.name, "NickName", u.nick, "LoginMobile", u.phone,
				"wxState", wxState, "wxNick", u.wxNick, "IsInspirit", u.inspirit ? 1 : 0, "order", new ArrayList<>(),
				"NeedEditInfo", u.needEditInfo));
	}

	private void bindUserWx(Request r) throws Exception
	{
		Store.User u = s.current(r);
		String wx = r.param("code");
		if (u == null || wx.isEmpty() || s.byWx(wx) != null)
			r.json(map("code", 1, "desc", "绑定失败"));
		else
		{
			u.wxId = wx;
			u.wxNick = "微信用户";
			r.json(map("code", 0, "desc", "绑定成功"));
		}
	}

	private void unbindWx(Request r) throws Exception
	{
		Store.User u = s.current(r);
		if (u != null && !u.pwdMd5.isEmpty())
		{
			u.wxId = "";
			u.wxNick = "";
		}
		r.json(map("code", 0, "desc", ""));
	}

	/** Merges the WeChat-only account of the session into the password account named. */
	private void bindWxUser(Request r) throws Exception
	{
		Store.User wxUser = s.current(r);
		Store.User target = s.byName(r.param("userName"));
		if (wxUser == null || target == null || !target.pwdMd5.equalsIgnoreCase(Store.md5(r.param("userPass"))))
		{
			r.json(map("code", 1, "userId", 0, "desc", "用户名或者密码错误"));
			return;
		}
		target.wxId = wxUser.wxId;
		target.wxNick = wxUser.wxNick;
		if (wxUser.pwdMd5.isEmpty())
			s.users.remove(wxUser.id);
		s.newSession(r, target);
		r.json(map("code", 0, "userId", target.id, "desc", "绑定成功"));
	}

	private void editInfo(Request r) throws Exception
	{
		Store.User u = s.current(r);
		if (u == null || r.param("NickName").trim().isEmpty())
			r.json(map("code", 1, "desc", "请填写昵称"));
		else
		{
			u.nick = r.param("NickName").trim();
			u.needEditInfo = false;
			r.json(map("code", 0, "desc", "保存成功"));
		}
	}

	private void bindMobile(Request r) throws Exception
	{
		Store.User u = s.current(r);
		String mobile = r.param("mobile");
		String code = s.smsCodes.get(mobile);
		if (u == null)
			r.json(map("code", 1, "desc", "请先登录"));
		else if (mobile.isEmpty())
		{
			u.phone = "";
			r.json(map("code", 0, "desc", "解绑成功"));
		}
		else if (code == null || !code.equals(r.param("code")))
			r.json(map("code", 1, "desc", "验证码错误"));
		else
		{
			u.phone = mobile;
			r.json(map("code", 0, "desc", "绑定成功"));
		}
	}
}
