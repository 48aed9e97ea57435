/**
 * Centralized container for all static strings used in the game.
 *
 * 游戏常量类
 */
public final class GameStrings {
    /**
     * Main menu options
     * 主菜单选项
     */
    public static final String[] mainMenuItems = {"新游戏", "继续游戏", "高分榜", "帮助", "关于", "退出游戏"};

    /**
     * Two labels for a yes/no prompt, written in Chinese like every string in this class: "是"
     * (yes) at index 0 and "否" (no) at index 1, so a chosen index of 0 means yes. The same two
     * characters are used for the "是否" wording of such prompts.
     */
    public static final String[] yesNoOptions = {"是", "否"};
    /**
     * Three column headings for the high-score list reached from the main menu's "高分榜" entry:
     * rank, name and success index, in that order. The success index is the measure the
     * achievement goals set targets for, such as over 50, over 70 and reaching 85.
     */
    public static final String[] rankingColumns = {"名次", "姓名", "成功指数"};

    /**
     * Pause menu options
     * 暂停菜单选项
     */
    public static final String[] pauseMenuItems = {"返回游戏", "保存记录", "加载记录", "帮助", "返回菜单", "退出"};

    /**
     * Tab names for main game interface
     * 状态栏标签名称
     */
    public static final String[] tabNames = {"个人信息", "实业投资", "商品", "社交", "地图", "系统"};

    /**
     * Descriptions for player attributes
     * 状态栏对应标签信息
     */
    public static final String[] attributeDescriptions = {
            "欢迎来到你的新家!希望你能喜欢.屏幕下方的属性值会告诉你当前的身体状况.",
            "疲劳值,随着时间和活动而减少,过度疲劳将影响你的健康.休息是缓解疲劳的最好方式.",
            "饥饿值,随着时间变化而减少.过度饥饿将影响你的健康.食物是缓解饥饿的最好方式.",
            "健康值,过多的夜生活有损你的健康.度假等休息活动都能使你更加健康",
            "任何一项指标为0时,你将被送入医院接受治疗.照顾好自己,开始新的人生!"
    };

    /**
     * Text descriptions for mini-games
     * 迷你游戏介绍
     */
    public static final String[] miniGameTips = {
            "在规定时间内，尽可能地烤出完美的烤鸭,越多越好。　" +
                    "数字键1~6对应位置上的烤鸭执行动作，数字键7翻转烤鸭，数字键9取走",
            "在规定时间内，尽可能地将球投入篮框。数字键5投球。",
            "在规定时间内，尽可能找出相同的脸谱，找越多越高分。数字键5翻转脸谱，方向键移动选择。",
            "找到适当的攻击点，用最大的力量击碎越多瓦片。数字键5决定攻击点和攻击的力量。",
    };

    /**
     * Possible results when selling products
     * 卖出商品结果
     */
    public static final String[] sellResults = {
            "卖掉后你赚了/n$", "卖亏了,损失/n$", "你没赚到什么好处"
    };

    /**
     * Market news that can affect product prices
     * 市场新闻
     */
    public static final String[] marketNews = {
            "文学热，畅销书供不应求", "禁烟运动兴起，烟草价格下跌", "新型玩具大受欢迎",
            "服装业积压严重", "工艺品制作精良，全球市场大受欢迎",
            "办公用品市场竞争激烈，造成价格大战", "人们健康意识增强，保健品热销",
            "问题产品增多，市场混乱", "绿茶的保健功能被更多的人认可", "瓷器产品供大于求",
            "原料缺乏，丝绸价格上涨", "保护动物，拒绝皮草，皮草滞销", "钢材产量过剩",
            "药材原料紧缺", "古董收藏仍然风靡", "石油供应充足"
    };

    /**
     * Game goals for main achievement
     * 成就目标显示数据
     */
    public static final String[][] achievementGoals = {
            {
                    "在贸易中心进行交易,盈利超过$5000",
                    "在精武门挑战武术, 累积奖金超过$1500",
                    "去各种商店购买5种以上的礼物",
                    "成功的和一个女孩子进行一次约会",
                    "财富达到50000",
                    "成功地投资3家店",
                    "将你的女性朋友扩展到3人",
                    "投资影视成功",
                    "让你的声望值超过40",
                    "让你的成功指数超过50"
            },
            {
                    "在贸易中心进行货物买卖,盈利超过$5000",
                    "在上海歌剧院挑战脸谱游戏,奖金超过$2000",
                    "去各种商店购买5种以上的礼物",
                    "成功的和一个女孩子进行一次约会",
                    "财富达到$50000",
                    "成功投资3家店",
                    "将你的女性朋友扩展到3人",
                    "成功的投资高科技园",
                    "让你的声望值超过40",
                    "让你的成功指数超过50",
                    "让你的情感值超过60",
                    "将你的女性朋友扩展到4人",
                    "让你的财富达到$500000",
                    "让你的声望值超过60",
                    "让你的成功指数超过70"
            },
            {
                    "在贸易中心进行货物买卖,盈利超过$5000",
                    "在城隍庙做烤鸭,奖金超过$2000",
                    "去各种商店购买5种以上的礼物",
                    "成功的和一个女孩子进行一次约会",
                    "财富达到50000",
                    "成功的投资3个店铺",
                    "将自己的女性朋友扩展到3人",
                    "成功的投资高科技园",
                    "让你的声望值超过40",
                    "让你的成功指数超过50",
                    "让你的情感值超过60",
                    "将你的女性朋友扩展到4人",
                    "让你的财富达到$500000",
                    "让你的声望值超过60",
                    "让你的成功指数超过70",
                    "成功的投资6个店铺",
                    "成功的投资3处实业",
                    "将你的女性朋友扩展到6人",
                    "让你的声望值超过70",
                    "成功指数达到85"
            }
    };

    /**
     * Labels for shop locations
     * 地点名称
     */
    public static final String[] venueNames = {
            "快餐店", "甜品屋", "中餐厅", "西餐厅", "海鲜馆", "茶楼", "花店", "礼品店", "香水店",
            "服装店", "钟表店", "珠宝店", "影城", "游乐场", "M.SPA", "E.SPA", "酒吧",
            "后海", "三里屯", "影视", "高科技园", "南京路", "房地产"
    };

    /**
     * Categories of products available in the market
     * 商店可购买的商品
     */
    public static final String[] goodsCategories = {
            "畅销书", "烟草", "玩具", "服装", "工艺品", "手机", "保健品", "化妆品",
            "茶叶", "瓷器", "丝绸", "皮草", "钢材", "药材", "古董", "石油"
    };

    /**
     * Available gift options for relationship building
     * 商店可购买的礼物
     */
    public static final String[] giftCategories = {
            "鲜花", "玩具", "香水", "服装", "钟表", "珠宝"
    };

    /**
     * Types of prices that can be viewed
     * 商店物品价格种类
     */
    public static final String[] priceTypes = {
            "市场价", "成本价"
    };

    /**
     * Labels for quantity selection
     * 数量选择
     */
    public static final String[] quantityLabels = {
            "想要购买的数量", "想要出售的数量"
    };

    /**
     * Buy and sell options
     * 购买或者出售
     */
    public static final String[] tradeActions = {"购买", "贩卖"};

    /**
     * First-time greetings from NPCs
     * NPC首次见面时的问候
     */
    public static final String[] npcGreetings = {
            "我是你的邻居Nancy，交个朋友吧。",
            "我也很喜欢泡吧，有空找我出来玩。",
            "你做的烤鸭真好吃，有空教教我吧，拜托！",
            "好可爱的宠物，我叫Jolie，很高兴认识你。",
            "很高兴在旅途中认识你，以后可以一起出去玩。",
            "真是杰出的收购，我欣赏你这样有魄力的人。"
    };

    /**
     * NPC profiles including name, age, and hobby
     * NPC个人信息：姓名,年龄,兴趣
     */
    public static final String[][] npcProfiles = {
            {"Nancy", "18", "购物"},
            {"Jennifer", "20", "夜生活"},
            {"Ozawa", "22", "美食"},
            {"Jolie", "19", "宠物"},
            {"Lily", "21", "旅行"},
            {"Nikki", "25", "女强人"}
    };

    /**
     * Friend screen menu: profile, chat, gift, date
     * 社交界面选项
     */
    public static final String[] friendMenuItems = {
            "资料", "聊天", "送礼物", "约会"
    };

    /**
     * Profile field labels
     * 档案栏标题
     */
    public static final String[] profileFields = {"姓名", "年龄", "兴趣"};

    /**
     * Topics: music, food, love, pets, news, business
     * 话题
     */
    public static final String[] chatTopics = {
            "音乐", "美食", "爱情", "宠物", "新闻", "生意"
    };

    /**
     * Options for leisure time activities
     * 约会选项
     */
    public static final String[] leisureActivities = {
            "用餐", "泡吧", "游乐场", "逛街", "旅行", "看电影", "家中聚会"
    };

    /**
     * Results of business negotiations
     * 谈判结果
     */
    public static final String[] negotiationResults = {
            "谈判成功! 你可以用更低价收购！",
            "谈判破裂,10天内你不能再投资该项目"
    };

    /**
     * Possible outcomes of investments
     * 投资结果
     */
    public static final String[] investmentOutcomes = {
            "你所投资的企业给你带来盈利/n$",
            "你所投资的企业亏损/n$"
    };

    /**
     * Labels for different types of expenses
     */
    public static final String[] expenseLabels = {
            "用餐花费 :$", "购物花费 :$", "SPA花费:$", "酒吧娱乐花费 :$",
            "看电影花费:$", "游乐场花费:$", "购买彩票需:$", "旅游花费 :$",
            "投资花费 :$", "谈判可以降低收购价格"
    };

    /**
     * Possible game ending messages
     * 结束语
     */
    public static final String[] endingMessages = {
            "太出色了！你在你人生的旅途中写下了最精彩的一笔！",
            "别气馁！相信你在一下次的游戏中可以获得更好的成绩，继续努力!"
    };

    /**
     * Names of all available locations
     * 地图上所有地址
     */
    public static final String[] locationNames = {
            "家", "贸易中心", "快餐店", "甜品屋", "中餐馆", "西餐厅", "海鲜馆", "茶楼",
            "花店", "玩具店", "香水店", "服装店", "钟表店", "珠宝店", "电影院", "游乐场",
            "M.SPA", "E.SPA", "酒吧", "新天地", "茂名路", "影视", "高科技园", "南京路商圈",
            "房产", "投注站", "机场", "医院", "城隍庙", "八万人体育馆", "上海歌剧院", "精武门",
            "中国馆", "东方明珠", "日本馆", "阿联酋馆", "土耳其馆", "芬兰馆", "法国馆", "丹麦馆",
            "加拿大馆", "澳大利亚馆"
    };

    /**
     * Location names grouped by region
     * 地址显示
     */
    public static final String[][] regionLocations = {
            {"高科技园", "精武门", "贸易中心", "中国馆", "丹麦馆", "快餐店", "鲜花店", "家"},
            {"加拿大馆", "机场", "八万人体育馆", "贸易中心", "香水店", "新天地", "日本馆", "房产", "服装店", "投注站"},
            {"上海歌剧院", "酒吧", "M.SPA", "芬兰馆", "海鲜馆", "南京路商圈", "阿联酋馆", "珠宝店", "西餐厅"},
            {"城隍庙", "法国馆", "贸易中心", "礼品店", "澳大利亚馆", "电影院", "影视", "钟表店", "茶楼"},
            {"茂名路", "中餐馆", "土耳其馆", "东方明珠", "E.SPA", "贸易中心", "游乐场", "医院"}
    };

    /**
     * District names
     * 区域名称
     */
    public static final String[] districtNames = {"西区", "南区", "中部", "东区", "北区", "家"};

    /**
     * Mini-game menu options
     * 小游戏菜单
     */
    public static final String[] exitMenuItems = {"返回", "退出小游戏", "帮助", "退出"};

    /**
     * Gameplay tips
     * 游戏提示
     */
    public static final String[] restTips = {
            "睡觉可以恢复体力值", "烹饪可以恢复饥饿值",
            "增加仓库容量，可以帮助你储存更多的货物",
            "买卖货物是赚钱的基本手段，物价每4小时更新一次",
            "当你声望到达一定程度后就能投资实业，完成任务是获得声望的基本手段",
            "假期可以恢复你的健康值，并且增加你的情感值"
    };

    /**
     * Dialogue responses
     * 社交对话框回答
     */
    public static final String[] responses = {
            "和你在一起很开心",
            "我对你没想法了"
    };

    /**
     * Detailed descriptions of various buildings and locations
     * 建筑物介绍
     */
    public static final String[] buildingDescriptions = {
            "中国馆建筑外观以“东方之冠”的构思主题，表达中国文化的精神与气质。国家馆居中升起、层叠出挑，成为凝聚中国元素、象征中国精神的雕塑感造型主体--东方之冠；地区馆水平展开，以舒展的平台基座的形态映衬国家馆，成为开放、柔性、亲民、层次丰富的城市广场；二者互为对仗、互相补充，共同组成表达盛世大国主题的统一整体。国家馆、地区馆功能上下分区、造型主从配合，形成独一无二的标志性建筑群体。",
            "一代武术宗师霍元甲创建的武术学校，宗旨是弘扬中华武术，主张屏弃门户之见。让中华武术广为流传。",
            "城隍庙始建于明代永乐年间，现改建成具有民族传统的现代化大型旅游购物中心----豫园商城。",
            "上海大剧院运用了世界上最先进的材料和灯光技术，形似聚宝盆，象征着上海吸纳世界文化艺术的博大胸怀。是一座晶莹璀璨、富丽堂皇的国际一流艺术殿堂。",
            "上海标志性体育场，一流的设施和建设，打造大上海都市的运动气息，很多重要的比赛和演出都在这里举行。",
            "东方明珠塔位于上海黄浦江畔、浦东陆家嘴嘴尖上，塔高468米，列亚洲第一，世界第三高塔，富于幻想地将11个大小不一、高低错落的球体从天空中串联至草地上，而两颗红宝石般的巨大球体被高高托起浑然一体，创造了“大珠小珠落玉盘”的意境。",
            "主题： “心之和、技之和”/n造型亮点：半圆型的大穹顶，宛如一座“太空堡垒”/n简介：展馆名称：紫蚕岛。这是一座会“呼吸”的展馆，设计上采用了环境控制技术，使得光、水、空气等自然资源被最大限度利用。它融合了日本传统特色与现代风格两种形态，让参观者了解一个真实的日本，以及可持续发展的21世纪新型的城市生活形态。",
            "主题：以独特的方式告诉世人能源利用的故事/n造型亮点：模仿天然沙丘/n简介：场馆的造型灵感来自独特而雄伟的自然景观：沙丘。宏伟的结构、可循环的建材，让它与大自然相得益彰。在这里参观者将可以一睹世界首座“零碳城”的面目，你可以充分感受到太阳能的利用，衣食住行，包罗万象。身临其境般地体验着这一切，和阿联酋人共同憧憬“绿色图景”。",
            "主题：安纳托利亚：文明的摇篮/n造型亮点：梦想迷宫的盒子/n简介：场馆的内部展厅分为梦想过去、孕育现代、拥抱未来三个部分。历史名城伊斯坦布尔，360度的环幕电影，具有象征意义的“凤凰”图像，每一件都让参观者从各个时期和角度对土耳其的城市，文化和理念有一个全面的了解。另外土耳其的美食冰淇淋和歌舞表演也是一个不容错过的看点。",
            "主题：“优裕、才智与环境”/n造型亮点：非对称冰壶/n简介：“冰壶”使用的所有建筑材料均在环保和可回收的原则上精挑细选，还首次尝试采用纸塑复合材料做外墙装饰。冰壶”也是一处宁静的港湾。漫步其间的人们，都得以暂时脱离都市生活的喧嚣和疲惫，任凭自由的思想和观点在这里碰撞、交流和融合。为人们提供了一个探讨美好生活发展蓝图的平台。",
            "主题：“感性城市”/n造型亮点：脱离地面的漂浮形式/n简介：漂浮于水平面的法国馆尽显水韵之美--溪流沿着法式庭院流淌、小型喷泉表演、水上花园。感性的设计外观构成了一个清新凉爽的水的世界。展馆正中的浅水池只要将水排干，便是一个各式文化节庆活动的舞台。配合着璀璨绚丽的灯光效果，使这座“感性城市”即使在夜晚，也能展现妩媚的风采。",
            "主题：“幸福生活，童话乐园”/n造型亮点：环形轨道/n简介：丹麦馆将由两个环形轨道分成室内和室外两部分，那位来自安徒生笔下的“人鱼小公主”，将成为童话乐园最美丽的中心。骑自行车穿梭在环形轨道、带孩子们在游乐场尽情玩耍、品尝有机食品的野餐体验。幸福的生活不仅仅来自于财富，童话中的自然与和谐才是快乐的真正本源，这或许就是童话乐园想告诉每一个参观者的吧。",
            "主题：“充满生机的宜居城市：兼容并顾、改革创新、持续发展”/n造型亮点：枫叶印象/n简介：在展馆中央圈起一片开放的公共区域，各种精彩的文艺表演将在这里上演。蜚声世界的太阳马戏团将成为这座展馆的主角。展馆外部的墙体上将覆盖一种特殊的温室绿叶植物；雨水将使用排水系统进行回收并重新利用；展馆内将没有大型的展品或物件，以确保展示区域内的空气流通；同时展馆内还将营造一个无障碍和无烟的环境。",
            "主题：“畅想之洲”/n造型亮点：雕刻的弧形墙、丰富的红赭石外立面/n简介：展馆内既展现澳大利亚强大而富有活力的经济，也有体现澳大利亚技术优势的创作，世界一流的研究和教育机构，丰富多彩的澳洲文化和自然美景，同时还有展示澳大利亚城市的优质生活。整个展馆集趣味、休闲、文化等元素于一体，适合各年龄段的参观者游玩。"
    };
}
