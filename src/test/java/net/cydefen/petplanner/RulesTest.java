/*
 * Rule-level tests that call SpokenTime, Parser, Agent, AgentTasks, RuleSync, RuleAliases,
 * WakeWords and ModelEndpoint directly, without driving Main's screen. Most take the fixed clock
 * TEN, so past and future cases do not depend on the machine's time. The two save tests use the
 * Robolectric application, because AgentTasks writes through Alarm's task store and schedules with
 * AlarmManager.
 */
package net.cydefen.petplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The rules the jobs rest on: times, the agent's turns, saves, rule packs, wake words, endpoints. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * TEN is 10:00 in Asia/Shanghai, so 上午九点 is already past and 下午三点 still ahead; expected times
     * are derived from TEN with plusDays and withHour so they keep its zone.
     */
    static final ZonedDateTime TEN = ZonedDateTime.of(2026, 12, 16, 10, 0, 0, 0, ZoneId.of("Asia/Shanghai"));

    @Test public void spokenTimesNeedAPeriodAFutureAndAWeekAtMost() {
        // A bare 三点 without 上午 or 下午 gives state PERIOD instead of a time.
        assertEquals(SpokenTime.PERIOD, SpokenTime.parse("三点", TEN).state);
        assertEquals(TEN.plusDays(1).withHour(15), SpokenTime.parse("明天下午三点", TEN).at);
        assertEquals(TEN.withHour(21).withMinute(30), SpokenTime.parse("今晚九点半", TEN).at);
        // 今晚十二点 is taken as midnight, so it rolls to hour 0 of the next day rather than noon
        // today.
        assertEquals(TEN.plusDays(1).withHour(0), SpokenTime.parse("今晚十二点", TEN).at);
        // 上午九点 is one hour before TEN, which gives PAST.
        assertEquals(SpokenTime.PAST, SpokenTime.parse("上午九点", TEN).state);
        // 一个半小时 is 1.5 hours, so the result is TEN plus 90 minutes.
        assertEquals(TEN.plusMinutes(90), SpokenTime.parse("一个半小时后", TEN).at);
        // 200 hours is past the seven-day limit of 168 hours, which gives INVALID.
        assertEquals(SpokenTime.INVALID, SpokenTime.parse("两百小时后", TEN).state);
        // 待会儿 names no time at all, which gives MISSING.
        assertEquals(SpokenTime.MISSING, SpokenTime.parse("待会儿", TEN).state);
    }

    @Test public void typedSentencesAskWhenTheTimeIsUnclear() {
        // Parser maps the three failing states in turn, PERIOD, PAST and INVALID, to the three
        // questions it asks back.
        assertEquals("几点是上午还是下午？请用「下午三点」或「15:00」再说一遍。", Parser.parse("三点交材料", TEN).ask);
        assertEquals("这个时间已经过了；如果是明天，请把「明天」也说上。", Parser.parse("上午九点开会", TEN).ask);
        assertEquals("请给出未来七天内的时间。", Parser.parse("200小时后提醒我喝水", TEN).ask);
        // A sentence with no time still yields a draft with its title and a null at.
        Parser.Draft untimed = Parser.parse("记一下买菜", TEN);
        assertEquals("买菜", untimed.title);
        assertNull(untimed.at);
        // A digital 15:30 needs no period word.
        assertEquals(TEN.withHour(15).withMinute(30), Parser.parse("15:30 交材料", TEN).at);
        assertEquals(TEN.plusDays(1).withHour(0), Parser.parse("晚上十二点交材料", TEN).at);
    }

    /**
     * Spoken and typed turns differ: after a voice preview, 好 only brings a prompt to say 保存,
     * while the same word typed gives SAVE; 算了 then drops the new preview and empties pending.
     */
    @Test public void voiceReviewSavesOnlyOnAnExplicitSave() {
        Agent agent = new Agent();
        assertEquals(Agent.PREVIEW, agent.talkVoice("明天下午三点提醒我交材料", TEN).kind);
        assertEquals("对的话，请说「保存」。", agent.talkVoice("好", TEN).text);
        assertEquals(Agent.SAVE, agent.talk("好", TEN).kind);
        agent.talk("明天下午三点提醒我交材料", TEN);
        assertEquals("好，没改你的任务。", agent.talk("算了", TEN).text);
        assertTrue(agent.pending.isEmpty());
    }

    @Test public void aRevisionMovesTheLastSavedTaskAndItsAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The real clock is used here because saving refuses drafts whose time has already passed.
        ZonedDateTime now = ZonedDateTime.now();
        Agent agent = new Agent();
        agent.talk("明天下午三点提醒我交材料", now);
        assertTrue(AgentTasks.reply(app, agent, agent.talk("保存", now)).startsWith("已保存 1 项。"));
        String id = Alarm.tasks(app).getJSONObject(0).getString("id");

        // The revision carries replaceId equal to the stored task's id, so the following save
        // edits that task instead of adding a second one.
        Agent.Reply change = agent.talk("改成明天下午四点", now);
        assertEquals(id, change.replaceId);
        assertTrue(AgentTasks.reply(app, agent, agent.talk("保存", now)).startsWith("已修改「交材料」的提醒时间。"));
        // four is tomorrow at 16:00 in the system zone, as epoch milliseconds; afterwards one task
        // remains and the next scheduled alarm has the same time.
        long four = now.toLocalDate().plusDays(1).atTime(16, 0).atZone(now.getZone()).toInstant().toEpochMilli();
        assertEquals(1, Alarm.tasks(app).length());
        assertEquals(four, Alarm.tasks(app).getJSONObject(0).getLong("at"));
        assertEquals(four, Shadows.shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test public void aPastDraftRejectsTheWholeSave() {
        Application app = RuntimeEnvironment.getApplication();
        // One draft lies an hour ahead and one a minute past; the past one rejects the whole save,
        // so no task is stored, not even the valid one.
        Agent.Reply save = new Agent.Reply(Agent.SAVE, "", Arrays.asList(
                new Parser.Draft("交材料", ZonedDateTime.now().plusHours(1), null),
                new Parser.Draft("开会", ZonedDateTime.now().minusMinutes(1), null)), 0, "");
        assertEquals("提醒时间已经过了，没保存。请重新告诉我时间。", AgentTasks.save(app, new Agent(), save));
        assertEquals(0, Alarm.tasks(app).length());
        // The replace id gone matches no stored task, so the save is refused with the not-found
        // message.
        Agent.Reply stale = new Agent.Reply(Agent.SAVE, "", Collections.singletonList(
                new Parser.Draft("交材料", ZonedDateTime.now().plusHours(1), null)), 0, "gone");
        assertTrue(AgentTasks.save(app, new Agent(), stale).startsWith("刚才那条任务找不到了"));
    }

    @Test public void rulePacksAreCheckedWhole() throws Exception {
        RuleSync.Pack pack = new RuleSync.Pack("{\"schema\":1,\"revision\":2,\"aliases\":[\"记得\",\"到时候叫一声\"]}");
        // The aliases come back in a different order from the input, with 到时候叫一声 before 记得.
        assertEquals(Arrays.asList("到时候叫一声", "记得"), pack.aliases);
        // A whole pack is rejected for one fault: a non-integer revision such as 1.0, an unknown
        // key x, or a disallowed alias such as 别提醒.
        assertThrows(JSONException.class, () -> new RuleSync.Pack("{\"schema\":1,\"revision\":1.0,\"aliases\":[]}"));
        assertThrows(JSONException.class, () -> new RuleSync.Pack("{\"schema\":1,\"revision\":1,\"aliases\":[],\"x\":1}"));
        assertThrows(IllegalArgumentException.class, () -> new RuleSync.Pack("{\"schema\":1,\"revision\":1,\"aliases\":[\"别提醒\"]}"));
        // RuleAliases.set is static, so rewrite afterwards uses these aliases.
        RuleAliases.set(pack.aliases);
        assertEquals("明天下午三点提醒我交材料", RuleAliases.rewrite("明天下午三点记得交材料"));
        // With 不要 before the alias the sentence is left unchanged.
        assertEquals("不要记得交材料", RuleAliases.rewrite("不要记得交材料"));
    }

    @Test public void wakeWordsFindTheNameAndACommand() {
        // detect accepts 默默 for the name 墨墨; the characters differ but the sound is the same.
        assertTrue(WakeWords.detect("嘿，默默呀", "墨墨").found);
        // The text after the name and its comma becomes the command.
        WakeWords.Hit command = WakeWords.detect("墨墨，提醒我喝水", "墨墨");
        assertEquals("提醒我喝水", command.command);
        // Here the name is followed by other words without a command, and detect reports no hit.
        assertFalse(WakeWords.detect("墨墨你好看", "墨墨").found);
        // explicitSave needs 保存 in the text; 好的 alone is not enough.
        assertTrue(WakeWords.explicitSave("好的保存吧"));
        assertFalse(WakeWords.explicitSave("好的"));
        // A one-character name is not a valid wake word.
        assertFalse(WakeWords.valid("墨"));
    }

    @Test public void endpointsResolveToAnApiAndFailuresExplainThemselves() {
        // A bare host gets /v1/chat/completions, surrounding spaces and a trailing slash are
        // trimmed, and a /responses path is kept; http, a query string and any other path throw.
        assertEquals("https://model.example/v1/chat/completions", ModelEndpoint.resolve("https://model.example"));
        assertEquals("https://model.example/v1/chat/completions", ModelEndpoint.resolve(" https://model.example/v1/ "));
        assertEquals("https://model.example/v1/responses", ModelEndpoint.resolve("https://model.example/v1/responses"));
        assertThrows(IllegalArgumentException.class, () -> ModelEndpoint.resolve("http://model.example/v1"));
        assertThrows(IllegalArgumentException.class, () -> ModelEndpoint.resolve("https://model.example/v1?key=1"));
        assertThrows(IllegalArgumentException.class, () -> ModelEndpoint.resolve("https://model.example/api"));
        // A 404 whose message names the Responses API counts as a protocol mismatch, while a 500
        // with unsupported_api does not.
        assertTrue(ModelEndpoint.protocolMismatch(404, "", "Please use the Responses API"));
        assertFalse(ModelEndpoint.protocolMismatch(500, "unsupported_api", ""));
        // The quota code on a 400 gives the quota text, but on a 429 the status decides the text
        // even though the code is model_not_found.
        assertEquals("该令牌余额或额度不足（HTTP 400）。", ModelEndpoint.failure(400, "insufficient_quota", false));
        assertEquals("请求太频繁或额度受限（HTTP 429）。", ModelEndpoint.failure(429, "model_not_found", false));
    }
}
