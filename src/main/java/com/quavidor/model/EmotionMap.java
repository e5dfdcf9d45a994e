/*
 * Maps bracketed emoticon tokens such as "[ok]" or "[5]" to drawable resource IDs, split into two
 * tables that the constructor fills with fixed entries. getDrawableID is the single lookup: it
 * searches the first table, then the second, and yields 0 when neither has the token. Both tables
 * are public fields, so any entry a caller adds or removes later is seen by the next lookup. Each
 * instance builds its own copies of both tables.
 */
package com.quavidor.model;

import com.quavidor.spring.R;

import java.util.HashMap;

/**
 * 表情map
 */
public class EmotionMap {

    // 心情
    public HashMap<String, Integer> emotionsXinqing;
    // 休闲
    public HashMap<String, Integer> emotionsXiuxian;

    /**
     * Builds both tables eagerly, so an instance is ready for lookups right after construction,
     * and each new EmotionMap repeats all the puts; keeping one shared instance avoids that
     * repeated work.
     */
    public EmotionMap() {
        emotionsXinqing = new HashMap<String, Integer>();
        emotionsXiuxian = new HashMap<String, Integer>();

        emotionsXinqing.clear();
        // Keys must match exactly, brackets included, because lookup is a plain HashMap key
        // comparison; "嘻嘻" without brackets, or with extra spaces inside them, finds nothing.
        emotionsXinqing.put("[嘻嘻]", R.drawable.xixi);
        emotionsXinqing.put("[呵呵]", R.drawable.hehe);
        emotionsXinqing.put("[偷笑]", R.drawable.touxiao);
        emotionsXinqing.put("[顶]", R.drawable.ding);
        emotionsXinqing.put("[鼓掌]", R.drawable.guzhang);
        emotionsXinqing.put("[怒]", R.drawable.nu);
        emotionsXinqing.put("[鄙视]", R.drawable.bishi);
        emotionsXinqing.put("[可怜]", R.drawable.kelian);
        emotionsXinqing.put("[委屈]", R.drawable.weiqu);
        emotionsXinqing.put("[失望]", R.drawable.shiwang);
        emotionsXinqing.put("[悲伤]", R.drawable.beishang);
        emotionsXinqing.put("[泪]", R.drawable.lei);
        emotionsXinqing.put("[愤怒]", R.drawable.fennu);
        emotionsXinqing.put("[闭嘴]", R.drawable.bizui);
        emotionsXinqing.put("[抓狂]", R.drawable.zhuakuang);
        emotionsXinqing.put("[怒骂]", R.drawable.numa);
        emotionsXinqing.put("[爱你]", R.drawable.aini);
        emotionsXinqing.put("[右哼哼]", R.drawable.youhengheng);
        emotionsXinqing.put("[懒得理你]", R.drawable.landelini);
        emotionsXinqing.put("[害羞]", R.drawable.haixiu);
        emotionsXinqing.put("[哼]", R.drawable.heng);
        emotionsXinqing.put("[挤眼]", R.drawable.jiyan);
        emotionsXinqing.put("[可爱]", R.drawable.keai);
        emotionsXinqing.put("[做鬼脸]", R.drawable.zuoguilian);
        emotionsXinqing.put("[抱抱]", R.drawable.baobao);
        emotionsXinqing.put("[亲亲]", R.drawable.qinqin);
        emotionsXinqing.put("[馋嘴]", R.drawable.chanzui);
        emotionsXinqing.put("[拜拜]", R.drawable.baibai);
        emotionsXinqing.put("[思考]", R.drawable.sikao);
        emotionsXinqing.put("[汗]", R.drawable.han);
        emotionsXinqing.put("[黑线]", R.drawable.heixian);
        emotionsXinqing.put("[吃惊]", R.drawable.chijing);
        emotionsXinqing.put("[挖鼻屎]", R.drawable.wabishi);
        emotionsXinqing.put("[晕]", R.drawable.yun);
        emotionsXinqing.put("[打哈气]", R.drawable.dahaqi);
        emotionsXinqing.put("[困]", R.drawable.kun);
        emotionsXinqing.put("[睡觉]", R.drawable.shuijue);
        emotionsXinqing.put("[生病]", R.drawable.shengbing);
        emotionsXinqing.put("[感冒]", R.drawable.ganmao);
        emotionsXinqing.put("[吐]", R.drawable.tu);
        emotionsXinqing.put("[嘘]", R.drawable.xu);
        emotionsXinqing.put("[疑问]", R.drawable.yiwen);
        emotionsXinqing.put("[衰]", R.drawable.shuai1);
        emotionsXinqing.put("[酷]", R.drawable.ku1);
        emotionsXinqing.put("[钱]", R.drawable.qian);
        emotionsXinqing.put("[阴险]", R.drawable.yinxian);
        // ASCII keys are case-sensitive: "[good]" matches, but "[Good]" or "[GOOD]" makes
        // getDrawableID return 0.
        emotionsXinqing.put("[good]", R.drawable.good);
        emotionsXinqing.put("[弱]", R.drawable.ruo);
        // Latin "[haha]" and the Chinese-character key two lines below are separate keys with
        // separate drawables (haha and haha1), so text using one form does not pick up the other's
        // image.
        emotionsXinqing.put("[haha]", R.drawable.haha);
        emotionsXinqing.put("[ok]", R.drawable.ok);
        emotionsXinqing.put("[哈哈]", R.drawable.haha1);
        emotionsXinqing.put("[来]", R.drawable.lai);
        emotionsXinqing.put("[拳头]", R.drawable.quantou);
        emotionsXinqing.put("[耶]", R.drawable.ye);
        emotionsXinqing.put("[握手]", R.drawable.woshou);
        emotionsXinqing.put("[最差]", R.drawable.zuicha);
        emotionsXinqing.put("[伤心]", R.drawable.shangxin);
        emotionsXinqing.put("[不要]", R.drawable.buyao);

        emotionsXiuxian.clear();
        // Digit tokens are single characters in brackets; a multi-digit token such as "[10]" has
        // no entry and is not split into "[1]" and "[0]" here.
        emotionsXiuxian.put("[0]", R.drawable.number0);
        emotionsXiuxian.put("[1]", R.drawable.number1);
        emotionsXiuxian.put("[2]", R.drawable.number2);
        emotionsXiuxian.put("[3]", R.drawable.number3);
        emotionsXiuxian.put("[4]", R.drawable.number4);
        emotionsXiuxian.put("[5]", R.drawable.number5);
        emotionsXiuxian.put("[6]", R.drawable.number6);
        emotionsXiuxian.put("[7]", R.drawable.number7);
        emotionsXiuxian.put("[8]", R.drawable.number8);
        emotionsXiuxian.put("[9]", R.drawable.number9);
        // The entries after the digits are also bracketed words; the order of the put calls does
        // not matter, because HashMap keeps no insertion order and each key is only looked up
        // directly.
        emotionsXiuxian.put("[金牌]", R.drawable.jinpai);
        emotionsXiuxian.put("[银牌]", R.drawable.yinpai);
        emotionsXiuxian.put("[铜牌]", R.drawable.tongpai);
        emotionsXiuxian.put("[黄牌]", R.drawable.huangpai);
        emotionsXiuxian.put("[红牌]", R.drawable.hongpai);
        emotionsXiuxian.put("[太阳]", R.drawable.taiyang);
        emotionsXiuxian.put("[月亮]", R.drawable.yueliang);
        emotionsXiuxian.put("[星]", R.drawable.xing);
        emotionsXiuxian.put("[阳光]", R.drawable.yangguang);
        emotionsXiuxian.put("[微风]", R.drawable.weifeng);
        emotionsXiuxian.put("[下雨]", R.drawable.xiayu);
        emotionsXiuxian.put("[闪电]", R.drawable.shandian);
        emotionsXiuxian.put("[雪]", R.drawable.xue);
        emotionsXiuxian.put("[雪人]", R.drawable.xueren);
        emotionsXiuxian.put("[台风]", R.drawable.taifeng);
        emotionsXiuxian.put("[沙尘暴]", R.drawable.shachenbao);
        emotionsXiuxian.put("[神马]", R.drawable.shenma);
        emotionsXiuxian.put("[问号]", R.drawable.wenhao);
        emotionsXiuxian.put("[浮云]", R.drawable.fuyun);
        emotionsXiuxian.put("[帅]", R.drawable.shuai);
        emotionsXiuxian.put("[宅]", R.drawable.zhai);
        emotionsXiuxian.put("[萌]", R.drawable.meng);
        emotionsXiuxian.put("[猪头]", R.drawable.zhutou);
        emotionsXiuxian.put("[兔子]", R.drawable.tuzi);
        emotionsXiuxian.put("[熊猫]", R.drawable.xiongmao);
        emotionsXiuxian.put("[有钱]", R.drawable.youqian);
        emotionsXiuxian.put("[骷髅]", R.drawable.zuozuo1);
        emotionsXiuxian.put("[奥特曼]", R.drawable.aoteman);
        emotionsXiuxian.put("[便便]", R.drawable.bianbian);
        emotionsXiuxian.put("[房子]", R.drawable.fangzi);
        emotionsXiuxian.put("[汽车]", R.drawable.qiche);
        emotionsXiuxian.put("[自行车]", R.drawable.zixingche);
        emotionsXiuxian.put("[钢琴]", R.drawable.gangqin);
        emotionsXiuxian.put("[飞机]", R.drawable.feiji);
        emotionsXiuxian.put("[钻戒]", R.drawable.zuanjie);
        emotionsXiuxian.put("[钻石]", R.drawable.zuanshi);
        emotionsXiuxian.put("[钟]", R.drawable.zhong);
        emotionsXiuxian.put("[照相机]", R.drawable.zhaoxiangji);
        emotionsXiuxian.put("[电影]", R.drawable.dianying);
        emotionsXiuxian.put("[电视机]", R.drawable.dianshiji);
        emotionsXiuxian.put("[电脑]", R.drawable.diannao);
        emotionsXiuxian.put("[电话]", R.drawable.dianhua);
        emotionsXiuxian.put("[手机]", R.drawable.shouji);
        emotionsXiuxian.put("[风扇]", R.drawable.fengshan);
        emotionsXiuxian.put("[篮球]", R.drawable.lanqiu);
        emotionsXiuxian.put("[足球]", R.drawable.zuqiu);
        emotionsXiuxian.put("[加油]", R.drawable.jiayou);
        emotionsXiuxian.put("[蜡烛]", R.drawable.lazhu);
        emotionsXiuxian.put("[咖啡]", R.drawable.kafei);
        emotionsXiuxian.put("[西瓜]", R.drawable.xigua);
        emotionsXiuxian.put("[花]", R.drawable.hua);
        emotionsXiuxian.put("[叶子]", R.drawable.yezi);
        emotionsXiuxian.put("[落叶]", R.drawable.luoye);
        emotionsXiuxian.put("[热吻]", R.drawable.rewen);
        emotionsXiuxian.put("[心]", R.drawable.xin);
        emotionsXiuxian.put("[囍]", R.drawable.xi);
        emotionsXiuxian.put("[国旗]", R.drawable.guoqi);
        emotionsXiuxian.put("[围脖]", R.drawable.weibo);
        emotionsXiuxian.put("[悲剧]", R.drawable.beiju);
        // If a key were put twice in the same table, the later put would replace the earlier
        // drawable; a key put in both tables resolves to the first table's drawable through
        // getDrawableID.
        emotionsXiuxian.put("[威武]", R.drawable.weiwu);
    }

    /**
     * 获取资源图片ID
     *
     * @param key 表情key
     * @return id or 0
     */
    public int getDrawableID(String key) {
        // Checks containsKey before get, so an absent key never reaches the int unboxing of get's
        // result; the first table is searched first. Example: "[ok]" hits the first table and
        // returns R.drawable.ok, while "[熊猫]" misses it and returns R.drawable.xiongmao from the
        // second.
        if (emotionsXinqing.containsKey(key)) {
            return emotionsXinqing.get(key);
        } else if (emotionsXiuxian.containsKey(key)) {
            return emotionsXiuxian.get(key);
        } else {
            // 0 signals no match, including for a null key unless a caller has put one. Android
            // does not assign 0 as a resource ID, so callers can test the result against 0 before
            // using it as a drawable.
            return 0;
        }
    }
}
