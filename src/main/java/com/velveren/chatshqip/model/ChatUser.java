package com.velveren.chatshqip.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Useri ashtu si ruhet ne users/: preferencat e tij dhe lista e userave qe ka bllokuar.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatUser extends BaseUser {

	private int msg_limit;
	private boolean online;
	private List<BaseUser> banuar;

	public int getMsg_limit() {
		return msg_limit;
	}

	public void setMsg_limit(int msg_limit) {
		this.msg_limit = msg_limit;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public List<BaseUser> getBanuar() {
		return banuar;
	}

	public void setBanuar(List<BaseUser> banuar) {
		this.banuar = banuar;
	}

	/**
	 * Lexon userin nga teksti qe jep DataSnapshot.getValue().toString() per nyjen e tij, p.sh.
	 * "{banuar={-Kx={fb_id=7, username=Ana Meta}}, fb_id=12, msg_limit=200, online=true}".
	 * Kthen null kur teksti nuk lexohet.
	 */
	public static ChatUser parse(String txt) {
		try {
			int[] pos = {0};
			Object o = lexo(txt, pos);
			if (!(o instanceof Map) || pos[0] != txt.length()) return null;
			Map<?, ?> m = (Map<?, ?>) o;
			ChatUser user = new ChatUser();
			mbush(user, m);
			if (m.get("msg_limit") != null) user.setMsg_limit(Integer.parseInt((String) m.get("msg_limit")));
			user.setOnline(Boolean.parseBoolean((String) m.get("online")));
			List<BaseUser> banuar = new ArrayList<>();
			Object b = m.get("banuar");
			if (b instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) b).entrySet()) {
					BaseUser bu = new BaseUser();
					mbush(bu, (Map<?, ?>) e.getValue());
					bu.setTmp_baba((String) e.getKey());
					banuar.add(bu);
				}
			} else if (b instanceof List) {
				// nje liste me vrima (nje hyrje e fshire) ka "null" ne vend te saj
				List<?> l = (List<?>) b;
				for (int i = 0; i < l.size(); i++) {
					if (l.get(i) instanceof Map) {
						BaseUser bu = new BaseUser();
						mbush(bu, (Map<?, ?>) l.get(i));
						bu.setTmp_baba("" + i);
						banuar.add(bu);
					}
				}
			}
			user.setBanuar(banuar);
			return user;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void mbush(BaseUser user, Map<?, ?> m) {
		user.setUsername((String) m.get("username"));
		user.setFb_id((String) m.get("fb_id"));
		user.setPublik(Boolean.parseBoolean((String) m.get("publik")));
		if (m.get("lastLogin") != null) user.setLastLogin(new Date(Long.parseLong((String) m.get("lastLogin"))));
	}

	/**
	 * Nje vlere e tekstit: "{k=v, ...}" behet Map, "[a, b]" behet List, cdo gje tjeter String.
	 */
	private static Object lexo(String txt, int[] pos) {
		char c = txt.charAt(pos[0]);
		if (c == '{' || c == '[') {
			boolean map = c == '{';
			char fund = map ? '}' : ']';
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			pos[0]++;
			while (txt.charAt(pos[0]) != fund) {
				if (map) {
					int eq = txt.indexOf('=', pos[0]);
					String key = txt.substring(pos[0], eq);
					pos[0] = eq + 1;
					m.put(key, lexo(txt, pos));
				} else {
					l.add(lexo(txt, pos));
				}
				if (txt.startsWith(", ", pos[0])) pos[0] += 2;
				else if (txt.charAt(pos[0]) != fund) throw new IllegalArgumentException(txt);
			}
			pos[0]++;
			return map ? m : l;
		}
		int start = pos[0];
		while (pos[0] < txt.length() && !txt.startsWith(", ", pos[0]) && txt.charAt(pos[0]) != '}' && txt.charAt(pos[0]) != ']') {
			pos[0]++;
		}
		return txt.substring(start, pos[0]);
	}
}
