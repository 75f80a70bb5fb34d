/*
 * Turns the stored task list into per-day summaries for the assistant, and writes tasks the
 * assistant has drafted back into that list. day keeps the open tasks from Alarm.tasks that fall
 * on one calendar day in the device zone, sorts them with BY_TIME and builds a text reply. reply
 * sends an Agent.Reply to day or save, or returns its text. save reads, edits and writes the whole
 * task array under a lock on Alarm.class, then schedules an alarm for each saved item and reports
 * the result in a user-facing string.
 */
package net.cydefen.petplanner;

import android.content.Context;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AgentTasks {
    /**
     * Tasks without a time (at missing or 0) sort as Long.MAX_VALUE, so they come after every
     * timed task.
     */
    static final Comparator<JSONObject> BY_TIME = Comparator.comparingLong(
            item -> item.optLong("at") == 0 ? Long.MAX_VALUE : item.optLong("at"));

    static String today(Context context) { return day(context, 0); }

    static String day(Context context, int offset) {
        List<JSONObject> pending = new ArrayList<>();
        JSONArray all = Alarm.tasks(context);
        ZonedDateTime now = ZonedDateTime.now();
        LocalDate displayed = now.toLocalDate().plusDays(offset);
        String label = offset == 1 ? "明天" : offset == 2 ? "后天" : "今天";
        for (int index = 0; index < all.length(); index++) {
            JSONObject item = all.optJSONObject(index);
            if (item == null || item.optBoolean("done")) continue;
            long millis = item.optLong("at");
            boolean dated = millis != 0;
            // A timed task matches when its instant, converted to the current zone, falls on the
            // displayed date; an untimed task is shown only in the offset 0 listing.
            boolean match = dated ? Instant.ofEpochMilli(millis)
                .atZone(now.getZone()).toLocalDate().equals(displayed) : offset == 0;
            if (match) pending.add(item);
        }
        pending.sort(BY_TIME);
        if (pending.isEmpty()) return label + "没有待办。";
        StringBuilder summary = new StringBuilder(label + "的待办：");
        // At most 20 tasks are listed; with 25 pending, for example, the first 20 by time are
        // written and the closing note stands for the other 5.
        int limit = Math.min(pending.size(), 20);
        for (int index = 0; index < limit; index++) {
            JSONObject item = pending.get(index);
            long millis = item.optLong("at");
            summary.append("\n• ");
            // Only timed tasks get a formatted time in front of the title.
            if (millis > 0) {
                summary.append(Agent.FORMAT.format(Instant.ofEpochMilli(millis)
                        .atZone(now.getZone()))).append(" ");
            }
            summary.append(item.optString("title"));
        }
        if (pending.size() > limit) summary.append("\n其余任务可在清单里查看。");
        return summary.toString();
    }

    /**
     * A TODAY reply lists a day and a SAVE reply saves drafts. Any other kind returns the reply text unchanged.
     */
    static String reply(Context context, Agent agent, Agent.Reply reply) {
        if (reply.kind == Agent.TODAY) return day(context, reply.day);
        if (reply.kind == Agent.SAVE) return save(context, agent, reply);
        return reply.text;
    }

    static String save(Context context, Agent agent, Agent.Reply reply) {
        long now = System.currentTimeMillis();
        if (reply.drafts.isEmpty()) return "没有要保存的任务。";
        for (Parser.Draft draft : reply.drafts) {
            // A single draft whose time is at or before now rejects the whole batch, before
            // anything is read or written.
            if (draft.at != null && draft.at.toInstant().toEpochMilli() <= now) {
                return "提醒时间已经过了，没保存。请重新告诉我时间。";
            }
        }
        // The lock makes reading Alarm.tasks, editing it and calling Alarm.save one step against
        // other code that locks Alarm.class, so concurrent saves cannot overwrite each other's
        // additions.
        synchronized (Alarm.class) {
            try {
            JSONArray tasks = Alarm.tasks(context);
            List<JSONObject> items = new ArrayList<>();
            boolean reminder = false, replace = !reply.replaceId.isEmpty();
            if (replace) {
                // A replace edits one existing task, so it needs exactly one draft.
                if (reply.drafts.size() != 1) return "我没弄清要改哪一条，没有修改。";
                Parser.Draft draft = reply.drafts.get(0);
                JSONObject target = null;
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject item = tasks.optJSONObject(i);
                    if (item != null && reply.replaceId.equals(item.optString("id"))) {
                        target = item; break;
                    }
                }
                // The edit goes ahead only if the task still exists, is not done and still has the
                // draft's title; otherwise the agent's remembered task is cleared and nothing is
                // written.
                if (target == null || target.optBoolean("done")
                    || !draft.title.equals(target.optString("title"))) {
                    agent.saved(null, null);
                    return "刚才那条任务找不到了、已完成或已被改过。我没改其他任务。";
                }
                long millis = draft.at == null ? 0 : draft.at.toInstant().toEpochMilli();
                // target is an element of tasks, so this change is what Alarm.save writes; a draft
                // without a time sets at to 0, and schedule then sets no new alarm for it.
                target.put("at", millis);
                items.add(target);
                reminder |= millis != 0;
            } else {
                for (Parser.Draft draft : reply.drafts) {
                    long millis = draft.at == null ? 0 : draft.at.toInstant().toEpochMilli();
                    JSONObject item = new JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("title", draft.title)
                        .put("at", millis)
                        .put("done", false);
                    items.add(item); tasks.put(item);
                    reminder |= millis != 0;
                }
            }
            Alarm.save(context, tasks);
            // The agent is given the id and title only when exactly one item was saved; with
            // several items it is cleared.
            if (items.size() == 1) {
                agent.saved(items.get(0).optString("id"), items.get(0).optString("title"));
            } else {
                agent.saved(null, null);
            }
            String summary = replace ? "已修改「" + items.get(0).optString("title") + "」的提醒时间。"
                : "已保存 " + items.size() + " 项。";
            try {
                for (JSONObject item : items) {
                    // On a replace the old alarm is cancelled first, because schedule does nothing
                    // for an untimed or past item and would otherwise leave the previous alarm
                    // set.
                    if (replace) Alarm.cancel(context, item.optString("id"));
                    Alarm.schedule(context, item);
                }
            } catch (RuntimeException failed) {
                return summary + "手机没有成功设置通知，请在任务清单核对。";
            }
            // These warnings are checked only when some saved item has a time, and a missing
            // notification permission is reported before inexact alarms.
            if (reminder && !Alarm.permitted(context)) return summary + "不过通知没开。请到 App 点「提醒权限」。";
            if (reminder && !Alarm.exact(context)) return summary + "手机可能延后提醒，可开启精确提醒。";
            return summary + (reminder ? "到约定时间会提醒你。" : "");
            } catch (JSONException error) { return "任务没保存。请到任务清单核对。"; }
        }
    }
}
