/*
 * Turns one line of user text into a Reply for a rule-based reminder dialogue, carrying state
 * across calls: a Turn still missing its time or title, a pending list of drafts shown for
 * confirmation, a planning flag, the id being replaced, and the last saved item. talk tries a
 * fixed order of regex rules (cancel, save, refusal, time revision, day move, answers to a waiting
 * Turn, reminder commands, memos, aliases, agenda queries, planning, small talk), and the first
 * that matches decides the reply. finish and listItems build drafts and pass them to preview,
 * which holds them as pending until a save word returns a SAVE reply carrying them and the
 * replaced id. lastId and lastTitle change only through saved, so a later revision with no pending
 * draft targets whatever was last passed there.
 */
package net.cydefen.petplanner;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rule-based offline agent for one dialogue. */
final class Agent {
  /**
   * Reply kinds: CHAT is plain text, TODAY carries only a day offset, PREVIEW carries drafts to
   * confirm, SAVE carries drafts to store, and UNKNOWN marks input no rule matched.
   */
  static final int CHAT = 0;
  static final int TODAY = 1;
  static final int PREVIEW = 2;
  static final int SAVE = 3;
  static final int UNKNOWN = 4;

  /**
   * day is set only by TODAY replies (0 to 2); replaceId is non-empty when the drafts replace an
   * existing item.
   */
  static final class Reply {
    final int kind;
    final String text;
    final List<Parser.Draft> drafts;
    final int day;
    final String replaceId;
    Reply(int k, String t, List<Parser.Draft> d, int day, String replace) {
      kind = k;
      text = t;
      drafts = d;
      this.day = day;
      replaceId = replace;
    }
  }

  /**
   * A reminder being assembled; an empty title or time is the part still to be asked, and memo
   * marks an entry whose time is not parsed.
   */
  static final class Turn {
    String title, time = "", replaceId = "";
    boolean memo;
    Turn(String t, String time) {
      title = t;
      this.time = time;
    }
  }

  /**
   * pending holds drafts awaiting a save word, and preview is the only method that fills it; reset
   * and finish empty it.
   */
  List<Parser.Draft> pending = Collections.<Parser.Draft>emptyList();
  /**
   * waiting is the Turn still missing data, planning means the next plain input is read as a list,
   * and changing is the id that pending drafts replace.
   */
  Turn waiting; boolean planning; String changing = "";
  String lastId = "", lastTitle = "";
  /**
   * unknownStreak counts consecutive unrecognised inputs; unknownEnd turns true at two.
   */
  int unknownStreak; boolean unknownEnd;
  String lastUnknown = "";
  /**
   * Vague time words count as no time: reminder drops them at the end so finish asks for a real
   * time.
   */
  static final String VAGUE =
      "待会儿?|一会儿?|等会儿?|等一会儿?|过一会儿?|稍后|等下|晚一点|晚点|到点|到时候";
  static final DateTimeFormatter FORMAT =
      DateTimeFormatter.ofPattern("MM月dd日 HH:mm");
  static final Pattern REM =
      Pattern.compile("提醒我?|叫我|喊我|通知我|催我");
  static final Pattern MEMO =
      Pattern.compile("^(?:帮我|给我|请|麻烦你)?" +
          "(?:记一下|记一笔|记下来|记下|记一件事|记个事|加一项|加个待办|" +
          "加一条待办|添加任务|添加|待办)\\s*[：:，,、]?\\s*(.*)$");
  static final Pattern PLAN =
      Pattern.compile("^(?:我)?今天(?:我)?(?:还)?" +
          "(?:想|要|得|准备|需要)(.+)$");
  /**
   * Group 1 keeps any leading colon or comma and is passed to SpokenTime.answer as matched.
   */
  static final Pattern REV =
      Pattern.compile("^(?:不对[，,、\\s]*)?(?:把刚才那" +
          "(?:条|个|件)(?:提醒|任务)?\\s*)?(?:时间)?(?:还是改成|改成|改到|" +
          "改为|推迟到|提前到|换成|还是|那就|调整到)\\s*([：:，,]?\\s*.+)$");
  /**
   * Adds items to an existing pending list rather than starting a new one.
   */
  static final Pattern EXTRA =
      Pattern.compile("^(?:再加一(?:条|项|个)?|" +
          "再记一(?:条|项|件)?|还有一件|还有)\\s*[：:，,]?\\s*(.+)$");

  Reply result(int k, String t) {
    return new Reply(k, t, Collections.<Parser.Draft>emptyList(), 0, "");
  }

  boolean awaiting() {
    return waiting != null || planning || !pending.isEmpty();
  }

  void reset() {
    pending = Collections.<Parser.Draft>emptyList();
    waiting = null; planning = false; changing = "";
    unknownStreak = 0; unknownEnd = false; lastUnknown = "";
  }

  void saved(String id, String t) {
    lastId = id == null ? "" : id;
    lastTitle = t == null ? "" : t;
  }

  Reply ask(String s) { return result(CHAT, s); }

  Reply preview(List<Parser.Draft> ds, String id, boolean plan) {
    // Clearing waiting and planning leaves the drafts as the only open state, and changing keeps
    // the id so the save branch can return it.
    waiting = null; planning = false; changing = id; pending = new ArrayList<>(ds);
    StringBuilder b = new StringBuilder(!id.isEmpty() ? "我先给你改成："
        : plan && ds.size() > 1 ? "我按你说的顺序列好了：" : "我先记下：");
    for (Parser.Draft d : ds) b.append("\n• ").append(d.title)
        .append(d.at == null ? "" : " · " + FORMAT.format(d.at));
    // The reply gets its own copy of the list, separate from pending.
    return new Reply(PREVIEW, b.append("\n对的话，说「保存」。").toString(),
        new ArrayList<>(ds), 0, id);
  }

  Reply finish(Turn t, ZonedDateTime now) {
    // waiting is set before the checks, so each question below leaves t open for the next answer;
    // a successful preview clears it again.
    waiting = t; pending = Collections.<Parser.Draft>emptyList();
    planning = false; changing = "";
    // A memo skips time parsing and gets a value with no time. The checks below ask for morning or
    // afternoon on PERIOD, a new time on PAST, a clearer time on INVALID, and any time on MISSING.
    SpokenTime.Value v = t.memo ? new SpokenTime.Value(SpokenTime.OK, null) : SpokenTime.parse(t.time, now);
    if (v.state == SpokenTime.PERIOD) return ask("你说的「" + t.time + "」是上午还是下午？");
    if (v.state == SpokenTime.PAST) return ask("这个时间已经过了。你是说明天，还是换个时间？");
    if (v.state == SpokenTime.INVALID) return ask("这个时间我没认准。你可以说「二十分钟后」或「明天下午三点」。");
    if (v.state == SpokenTime.MISSING) return ask(t.title.isEmpty()
        ? "你想让我什么时候提醒你？" : "多久后提醒你" + t.title + "？也可以告诉我具体几点。");
    if (t.title.isEmpty())
      return ask(t.memo ? "你想记下什么事？" : "时间记住了。到时候提醒你做什么？");
    // Clearing the title lets the next non-question input become the title through the waiting
    // branch in talk.
    if (t.title.length() > 100) {
      t.title = "";
      return ask("任务名称有点长，换一句短点的？");
    }
    return preview(Collections.singletonList(
        new Parser.Draft(t.title, v.at, null)), t.replaceId, false);
  }

  /**
   * Strips any run of leading fillers, then at most one polite prefix.
   */
  static String wrapped(String s) {
    return SpokenTime.clean(s).replaceFirst("^(?:(?:嗯|呃|哦|啊)[，,、\\s]*)+", "")
        .replaceFirst("^(?:麻烦你(?:帮我)?|请(?:你)?(?:帮我)?|帮我|你帮我|" +
            "给我|(?:你)?能不能(?:帮我)?|可以帮我)\\s*", "");
  }

  /** Extract a local reminder parameter from an otherwise clear command. */
  Turn reminder(String text) {
    String c = wrapped(text);
    // A bare request to set a reminder yields an empty Turn, leaving finish to ask what is
    // missing.
    if (c.matches("^(?:帮我|给我)?(?:设|设置|定|订)(?:一个|个)?(?:提醒|闹钟)$"))
      return new Turn("", "");
    // The first reminder verb splits the text into front and rest; with no verb this is not a
    // reminder.
    Matcher m = REM.matcher(c); if (!m.find()) return null;
    String front = SpokenTime.clean(c.substring(0, m.start()))
        .replaceFirst("^(?:设|设置|定)(?:一个|个)?", "")
        .replaceFirst("(?:的|记得|帮我|给我)$", "");
    // Text before the verb must be empty, a time, a vague word or a bare day; otherwise null lets
    // later rules try the input.
    if (!front.isEmpty() && !SpokenTime.looks(front) && !front.matches(VAGUE) &&
        !front.matches("今天|明天|后天|今晚|今早|明晚|明早|后天晚上"))
      return null;
    String rest = SpokenTime.clean(c.substring(m.end()).replaceFirst("^一下", "")), time = front;
    // With no usable front time, rest is searched in order: a leading expression, a leading vague
    // word, rest as a whole time, a last comma clause, then a leading day.
    if (time.isEmpty() || time.matches(VAGUE)) {
      Matcher e = SpokenTime.EXPRESSION.matcher(rest);
      if (e.lookingAt()) { time = e.group(); rest = SpokenTime.clean(rest.substring(e.end())); }
      else {
        Matcher leading = Pattern.compile("^(?:" + VAGUE + ")(?:[，,、\\s]+|(?=[\\p{IsHan}]))").matcher(rest);
        if (leading.find()) { time = SpokenTime.clean(leading.group()); rest = SpokenTime.clean(rest.substring(leading.end())); }
        else if (SpokenTime.looks(rest)) { time = rest; rest = ""; }
        else {
          // Covers the task first, time last, e.g. rest "吃药，三点": if "三点" looks like a time, time
          // becomes answer("三点") and rest "吃药".
          Matcher tail = Pattern.compile("[，,、]([^，,、]+)$").matcher(rest);
          if (tail.find() && SpokenTime.looks(tail.group(1))) {
            time = SpokenTime.answer(tail.group(1)); rest = rest.substring(0, tail.start());
          } else {
            String day = SpokenTime.day(rest);
            if (!day.isEmpty()) { rest = SpokenTime.clean(rest.substring(day.length())); time = day; }
          }
        }
      }
    }
    if (time.matches(VAGUE)) time = "";
    return new Turn(task(rest), time);
  }

  /**
   * initial is copied, so a rejected item leaves pending untouched, as the reply states.
   */
  Reply listItems(String s, List<Parser.Draft> initial, ZonedDateTime now) {
    List<Parser.Draft> out = new ArrayList<>(initial);
    for (String part : s.split("[、，,；;\\n]|然后|还有|以及")) {
      String task = task(part.replaceFirst("^(?:先|再|最后|还要|还得)\\s*", ""));
      if (task.isEmpty()) continue;
      // Checked before adding, so with 7 drafts already held the second new item is refused.
      if (out.size() >= 8 || task.length() > 100)
        return ask("一次最多列 8 项，每件事说短一点。刚才的清单还没改。");
      // A leading time expression is split off and must parse to OK, or the whole list is
      // abandoned with a question.
      Matcher e = SpokenTime.EXPRESSION.matcher(task);
      if (e.lookingAt()) {
        String expression = e.group(); task = task(task.substring(e.end()));
        if (task.isEmpty()) return ask("「" + expression + "」要做什么？请把时间和那件事一起说。");
        SpokenTime.Value value = SpokenTime.parse(expression, now);
        if (value.state != SpokenTime.OK) return ask("「" + task + "」的时间我还没弄准，请带上上午、下午，或说完整时间。");
        out.add(new Parser.Draft(task, value.at, null));
      } else out.add(new Parser.Draft(task, null, null));
    }
    if (out.isEmpty()) return ask("你今天有哪几件事要做？");
    // Timed drafts go first in time order and untimed ones last; List.sort is stable, so ties keep
    // the spoken order.
    out.sort(Comparator.comparing((Parser.Draft d) -> d.at,
        Comparator.nullsLast(Comparator.naturalOrder())));
    return preview(out, "", true);
  }

  void clearUnknown() { unknownStreak = 0; unknownEnd = false; lastUnknown = ""; }
  boolean stopAfterReply() { return unknownEnd; }

  /** Return -1 when this is not a plain agenda query, otherwise a date offset. */
  static int agendaDay(String text) {
    // Strips a polite look/check prefix and a trailing particle before matching the three query
    // shapes below.
    String c = WakeWords.clean(text).replaceFirst("^(?:你)?(?:麻烦你|请你|请|帮我|给我)?" +
            "(?:看一下|看一眼|看看|看下|查看|查一下|查查|查下|告诉我|列一下|列一列|列出)?", "")
        .replaceFirst("(?:给我看看|给我看|一下|吗|呢|呀|啊|吧)$", "");
    boolean query = c.matches("^(?:我|我的)?(?:今天|今日|明天|明日|后天)?(?:我)?" +
        "(?:都|还|一共|总共)*(?:有|有没有|还剩|剩下|需要做|要做)" +
        "(?:哪些|哪几件|哪几项|一些什么|些什么|什么|几件|几项|啥)?" +
        "(?:任务|待办|安排|行程|日程|计划|事儿|事情|提醒|事)(?:没做|没完成|要做)?$") ||
        c.matches("^(?:我|我的)?(?:今天|今日|明天|明日|后天)?" +
            "(?:任务|待办|安排|行程|日程|计划|事儿|事情|提醒|事)" +
            "(?:还有|都有|有哪些|有什么|有啥|是什么|还剩什么)?$") ||
        c.matches("^(?:我)?(?:今天|今日|明天|明日|后天)(?:我)?" +
            "(?:还|都)*(?:要|得|需要)?(?:做什么|做啥|干什么|干啥|忙什么|忙啥|" +
            "有什么要做|有啥要做)$");
    if (!query) return -1;
    // 后天 is tested first, so it gives 2, 明天 or 明日 give 1, and anything else gives 0, e.g. "明天有什么事"
    // gives 1.
    return c.contains("后天") ? 2 : c.contains("明天") || c.contains("明日") ? 1 : 0;
  }

  Reply talkVoice(String s, ZonedDateTime now) { return turn(s, now, true); }
  Reply talk(String s, ZonedDateTime now) { return turn(s, now, false); }

  /**
   * Any recognised reply resets the miss count, so only consecutive misses end the dialogue.
   */
  Reply turn(String s, ZonedDateTime now, boolean voice) {
    Reply r = talk(s, now, voice);
    if (r.kind != UNKNOWN) clearUnknown();
    return r;
  }

  /** Reply to input that no rule recognised; a second miss in a row ends the dialogue. */
  Reply unknown(String original, boolean clearQuestion) {
    unknownStreak++; unknownEnd = unknownStreak >= 2;
    String s;
    if (unknownEnd) s = "这句我还没接上。你需要时再叫我。";
    else if (original.matches(".*(?:设闹钟|定闹钟|倒计时|计时器).*"))
      s = "想让我几点响？可以说「十分钟后提醒我」。";
    else if (original.matches(".*(?:任务|提醒|待办|日程|改时间).*"))
      s = "你想新建、改时间，还是查看安排？说一下具体哪件事。";
    else if (clearQuestion) s = "这个问题我离线答不了。如果你是在安排事情，可以直接说要做什么。";
    else s = "这句话我没弄明白，换个说法试试？";
    // When the same text would come twice in a row, e.g. a third miss after the end message, an
    // alternate line replaces it.
    if (s.equals(lastUnknown)) s = unknownEnd ? "我先安静一会儿。要找我时再叫我。"
        : "你可以把想做的事说短一点。";
    lastUnknown = s;
    return result(UNKNOWN, s);
  }

  /**
   * Rule order matters: cancel and save words are checked before anything that could read them as
   * a title or time.
   */
  private Reply talk(String original, ZonedDateTime now, boolean voiceReview) {
    String s = SpokenTime.clean(original == null ? "" : original);
    String clean = wrapped(s), core = WakeWords.clean(clean);
    if (core.isEmpty()) return ask("我没听清，再说一次吧。");
    if (core.matches("取消|取消保存|不用了|算了|先不记|不保存|别保存|不要保存|不要了")) {
      reset(); return ask("好，没改你的任务。");
    }
    // Save words confirm pending drafts; by voice only an explicit save phrase counts, so a bare
    // "好" is asked again.
    if (WakeWords.explicitSave(s) || core.matches("确认保存|保存任务|确认|保存|就这样|好|好的|可以|确定|行|就这么定")) {
      if (!pending.isEmpty()) {
        if (voiceReview && !WakeWords.explicitSave(s)) return ask("对的话，请说「保存」。");
        // Copied before reset, which empties pending and changing.
        List<Parser.Draft> r = new ArrayList<>(pending); String id = changing; reset();
        return new Reply(SAVE, "", r, 0, id);
      }
      // A save word while a Turn waits re-runs finish, which asks again for whatever is still
      // missing.
      if (waiting != null) return finish(waiting, now);
      if (planning) return ask("说说你今天有哪些事。");
      return ask("好。你可以告诉我今天要做什么。");
    }
    if (clean.matches("^(别|不用|不要|不必)(提醒|叫|喊|催|记|添加|安排).*")) {
      reset(); return ask("好，我没新建或修改任务。");
    }
    Matcher rv = REV.matcher(clean);
    // A bare day while a time waits, also as "改到明天", is left to the day-moving branch below.
    boolean dayMove = waiting != null && clean.matches("^(?:改到)?(?:今天|明天|后天)$") &&
        !waiting.time.isEmpty();
    // A revision needs the new text to look like a time or an explicit change verb, so "还是" plus a
    // non-time is not taken as a revision.
    boolean change = !dayMove && rv.matches() && (SpokenTime.looks(rv.group(1)) ||
        clean.matches(".*(?:改成|改到|改为|调整到|提前到|推迟到).+"));
    if (change) {
      String t = SpokenTime.answer(rv.group(1));
      if (waiting != null) { waiting.time = t; waiting.memo = false; return finish(waiting, now); }
      if (pending.size() > 1)
        return ask("上一条有好几件事。为免改错，去任务清单点那一项的「编辑」，或先取消再单独说。");
      // One pending draft is revised in place; with none, the last saved item is targeted by its
      // id.
      String title = pending.size() == 1 ? pending.get(0).title : lastTitle;
      String id = pending.size() == 1 ? changing : lastId;
      if (title.isEmpty()) return ask("你想改哪一条提醒？说一下事项和新的时间。");
      Turn c = new Turn(title, t); c.replaceId = id;
      return finish(c, now);
    }
    // A bare day while waiting moves the pending time to that day.
    if (dayMove) {
      String replacement = clean.replaceFirst("^改到", "");
      // A relative delay is not moved to another day; ask for a clock time instead.
      if (SpokenTime.looks(waiting.time) &&
          !waiting.time.matches("(?:半个?(?:小时|钟头|钟)|一个半(?:小时|钟头)|" +
              "[0-9零〇一二两三四五六七八九十百]{1,4}\\s*" +
              "(?:个?小时|个?钟头|分钟|分|秒钟?|刻钟))(?:以?后|之后|过后|再)?")) {
        // Swaps the leading day of the stored time, e.g. if day("明天三点") is "明天", the reply "后天"
        // gives "后天三点".
        waiting.time = replacement + waiting.time.substring(SpokenTime.day(waiting.time).length());
      } else return ask("那天具体几点提醒你？");
      return finish(waiting, now);
    }
    if (waiting != null && SpokenTime.looks(clean)) {
      String t = SpokenTime.answer(clean);
      // A lone period word is only accepted as the answer to a PERIOD question and is merged into
      // the earlier time.
      if (t.matches("凌晨|早上|上午|中午|下午|傍晚|晚上")) {
        if (SpokenTime.parse(waiting.time, now).state != SpokenTime.PERIOD)
          return ask("上午或下午几点？");
        t = SpokenTime.addPeriod(waiting.time, t);
      }
      // A stored time that is only a day word gets the clock time appended, e.g. "明天" plus "三点"
      // gives "明天三点"; relative delays and dated answers replace it.
      boolean datePart = waiting.time.matches("今天|明天|后天|今晚|今早|明晚|明早|后天晚上") &&
          SpokenTime.day(t).isEmpty() && !t.matches("(?:半个?(?:小时|钟头|钟)|一个半(?:小时|钟头)|" +
          "[0-9零〇一二两三四五六七八九十百]{1,4}\\s*(?:个?小时|个?钟头|分钟|分|秒钟?|刻钟))" +
          "(?:以?后|之后|过后|再)?");
      waiting.time = datePart ? waiting.time + t : t;
      waiting.memo = false;
      return finish(waiting, now);
    }
    // Any new reminder or memo calls reset first, discarding unsaved drafts and any planning.
    Turn r = reminder(s);
    if (r != null) { reset(); return finish(r, now); }
    // Tried on the raw text first, then on the cleaned text, so a polite prefix matches either
    // way; a bare "待办" is left for the agenda rules.
    Matcher memoMatch = MEMO.matcher(s);
    if (!memoMatch.matches()) memoMatch = MEMO.matcher(clean);
    if (memoMatch.matches() && !core.equals("待办")) {
      Turn memo = new Turn(task(memoMatch.group(1)), "");
      memo.memo = true;
      reset(); return finish(memo, now);
    }
    // Aliases are tried only when idle and the input is not a question.
    if (waiting == null && pending.isEmpty() && !planning &&
        !clean.matches(".*(?:吗|呢|[？?])$")) {
      String schedule = RuleAliases.rewrite(clean);
      if (!schedule.equals(clean)) { r = reminder(schedule); if (r != null) { reset(); return finish(r, now); } }
    }
    int agenda = agendaDay(clean);
    if (agenda >= 0) return new Reply(TODAY, "", Collections.<Parser.Draft>emptyList(), agenda, "");
    // A broader agenda pattern catches phrasings agendaDay rejects.
    if (clean.matches("^(?:打开|看一眼|看看|看下|看一下|查看|给我看看)?(?:我的)?(?:这)?(?:今天|今日|明天|后天)?(?:还有|都)?(?:任务|清单|待办|安排|行程)(?:有啥|有什么|还剩什么|是什么|吗|呢)?$|^(?:看一眼|看看|看下|查看)?(?:今天|明天|后天)(?:还|都)?(?:有|有啥|有什么|要做|还要做|做什么|忙什么|几点有)(?:什么|哪些|啥|几件|几项)?(?:安排|事|事情|任务|待办|提醒|日程)?(?:吗|呢)?$|^今天怎么排|^查看今日安排|^我今天还有啥事|^我今天有啥事|^我还有什么要做的|^我几点还有事|^我今天几点有事")) {
      int day = clean.contains("明天") ? 1 : clean.contains("后天") ? 2 : 0;
      return new Reply(TODAY, "", Collections.<Parser.Draft>emptyList(), day, "");
    }
    if (clean.matches("^(?:(?:你觉得|我觉得|我想|请你)?(?:今天|今日)?(?:应该|该|能|能不能|怎么|怎样)?(?:帮我)?(?:规划|安排|排一下)(?:一下|好)?(?:我的)?(?:今天|今日|待办|任务|日程)?(?:的?(?:事|工作|安排|计划))?(?:吗|吧|呢|一下)?|你觉得我今天该怎么安排|(?:我)?今天(?:应该|该)?怎么(?:规划|安排)|今天的事怎么排|我今天事情挺多|我今天事太多了)$")) {
      // Only sets planning, so the next non-question input is read as a list.
      reset(); planning = true;
      return ask("你今天有哪几件事？有固定时间的也一起告诉我。");
    }
    Matcher pm = PLAN.matcher(clean);
    if (pm.matches()) { reset(); return listItems(pm.group(1), Collections.<Parser.Draft>emptyList(), now); }
    Matcher em = EXTRA.matcher(clean);
    // Extra items are refused while a revision is pending, since the merged list would lose the
    // replaced id.
    if (em.matches() && !pending.isEmpty()) {
      if (!changing.isEmpty()) return ask("先确认刚才改时间的那一项，再继续加新的。");
      return listItems(em.group(1), pending, now);
    }
    // Fixed small-talk replies; none change dialogue state except the tiredness case, which enters
    // planning.
    if (core.matches("喂|在吗|你在吗|你好|早上好|晚上好|嗨|哈喽|你听到我了吗|你能听到我吗|你听见我说话吗") ||
        clean.matches("(喂[，, ]*)?(你)?(能)?(听见|听到|听见到|听得到|听得见)(我)?(说话)?(吗|嘛|没|没有)?"))
      return ask("听见了，我在。");
    if (clean.matches("^(你)?怎么(反应|回复|回得).*") ||
        clean.matches("^(你)?(反应|回复)(有点|太|好)(慢|久).*"))
      return ask("我在。你说完我会自动回复，不用再点按钮。");
    if (core.matches("你叫什么|你叫什么名字|你的名字是什么|你叫什么呀"))
      return ask("我就是你的小桌宠，唤醒设置里可以给我起个名字。");
    if (core.matches("今天过得怎么样|你今天怎么样|你在干嘛|你在做什么|你在干什么|你现在在干嘛"))
      return ask("我在这儿陪你呢。你今天过得怎么样？");
    if (core.matches("你好呀|你好啊|哈喽啊|你还在吗|喂能听见吗|说句话"))
      return ask("在呢，听得到。");
    if (core.matches("今天挺开心|今天好开心|我很开心|我今天很开心|我有点开心|我今天挺高兴"))
      return ask("那挺好，今天有什么开心的事？");
    if (core.matches("我有点烦|我好烦|我不开心|心情不好|我今天心情不好"))
      return ask("先缓一会儿吧。你想说说发生了什么吗？");
    if (core.matches("拜拜|再见|先这样|晚安")) return ask("好，下次见。");
    if (core.matches("谢谢|谢谢你|辛苦了|多谢"))
      return ask("不客气。");
    if (core.matches("你是谁|你能做什么|你会什么|怎么用|你能干嘛|你能帮我做什么"))
      return ask("我能设提醒、改刚才的时间，也能看看今天的待办。你就像平时那样说。");
    if (core.matches("我有点累|我好累|有点累|好累|我好忙|事情太多|忙不过来")) {
      planning = true; return ask("先挑一件今天非做不可的。你手上有哪几件事？");
    }
    // A question mark or a question word marks the input as a question, which is never taken as a
    // title or list.
    boolean question = original != null && (original.matches(".*[？?]\\s*$") ||
        clean.matches(".*(?:为什么|怎么|怎么办|吗|呢|是谁|什么|能不能).*$"));
    // While waiting, a non-question fills a missing title; otherwise the Turn stays open and the
    // user is reminded.
    if (waiting != null) {
      if (waiting.title.isEmpty() && !question) {
        waiting.title = task(clean); return finish(waiting, now);
      }
      if (SpokenTime.parse(waiting.time, now).state == SpokenTime.PERIOD)
        return ask("你可以直接说「上午」或「下午」。");
      return ask("我还在等这条提醒的时间。比如「二十分钟后」，或者说「取消」。");
    }
    if (planning && !question)
      return listItems(clean, Collections.<Parser.Draft>emptyList(), now);
    // A time with no task or waiting Turn is not stored; the user is asked for the task.
    if (SpokenTime.looks(clean))
      return ask("这个时间是要提醒你做什么？把事情也告诉我。");
    if (!pending.isEmpty()) return ask("刚才的内容还没保存。可以说「保存」或「取消」。");
    return unknown(clean, question);
  }

  /**
   * Strips a leading lead-in and a trailing particle; a lone interjection becomes empty, which
   * callers treat as no task.
   */
  static String task(String s) {
    String t = SpokenTime.clean(s.replaceFirst(
        "^(?:是|就是|去做|做的事是|提醒我去|叫我去|提醒我|叫我)[：:，,\\s]*", "")
        .replaceFirst("(?:就行了?|就好了?|可以吗|行吗|一下吧|吧|哈|呗)$", ""));
    return t.matches("啊|嗯|额|哦|哈|吧|呃") ? "" : t;
  }
}
