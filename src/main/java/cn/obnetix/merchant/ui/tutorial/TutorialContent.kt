/*
 * Holds the merchant app's tutorial text as static data. It is a fixed list of seven
 * TutorialSection values covering table ordering, table operations, banquet halls, quick-service
 * ordering, orders and payment, member invoicing, and dishes, store settings and tea fees. Nothing
 * here computes or changes state, and the list is built only once.
 */
package cn.obnetix.merchant.ui.tutorial

/**
 * listOf returns a read-only List, so callers cannot add or remove sections; changing the tutorial
 * means editing these entries. Sections keep list order. Within each section the steps strings
 * carry no numbers of their own, so their position in the list is their only sequence. Titles are
 * all distinct, but the orders-and-payment and member-invoicing sections share the same icon, so
 * the icon cannot identify a section. Every entry passes notes explicitly, even though
 * TutorialSection would otherwise default it to empty.
 */
val MerchantTutorialSections = listOf(
    TutorialSection(
        icon = "🍽️",
        title = "开台点餐",
        lead = "给客人开台、点菜、加菜。",
        steps = listOf(
            "桌位页点空闲桌，选 1–25 人就立即开台并进入点餐页。",
            "左侧选分类，点菜品「+」加购；有口味/起烤数量的按提示选择。",
            "点「用餐人数 N 人」可改用餐人数，点数字即确认。",
            "右侧核对购物车后点「下单」；已有订单时提交为加菜。"
        ),
        notes = listOf("开台人数只用于本桌展示与统计，可随时修改。")
    ),
    TutorialSection(
        icon = "🪑",
        title = "桌台操作",
        lead = "移菜、转并台、撤台、拼桌与结账。",
        steps = listOf(
            "点桌卡右上角「⋯」打开桌台操作。",
            "移菜：选择菜品与数量转到另一桌；转并台：整桌转到目标桌并关闭源桌。",
            "撤台：关闭没有剩余菜品的已开台桌台。",
            "拼桌：在就餐中主桌的「⋯」里选「增开一桌」，生成独立临时台卡。",
            "结账：点桌卡底部「结账」或用购物车收款。"
        ),
        notes = listOf("临时桌独立结账，主桌关台后临时桌会保留；关台后自动消失。")
    ),
    TutorialSection(
        icon = "🏮",
        title = "宴会厅",
        lead = "百桌婚宴/团餐：建厅、开席、每桌点餐、全场共享菜、整场结账与开票。",
        steps = listOf(
            "店主在「设置 → 宴会厅」建厅、加区域并分配空闲桌；收银员从桌台页「宴会厅」进入。",
            "建宴会：选厅、日期、午/晚市、每桌人数；可查询并关联当日预订，自动带出预订会员和可抵订金。",
            "点「开席」后逐桌建单，宴会桌卡点进去就是本桌点餐；加桌可选「沿用全部共享菜」或「本桌单独点」。",
            "全场共享菜：选菜单菜品和每桌数量，确认后复制到所有有效桌并出后厨票；加桌沿用共享菜也会补打。",
            "未到/未点菜桌可取消；取消桌不参与共享菜、结账和账单。",
            "整场结账：现金/扫码/会员余额，可折让、可抵订金；应收 0 的订金场可全额退订金。",
            "结账前可补最终会员；结账后到「宴会历史」开票、作废重开、打印汇总或按桌明细，退款失败可点「重试退订金」。"
        ),
        notes = listOf(
            "宴会桌单禁止单桌结账、扫码、预付、关单、并台、移菜、撤台或加入联台，必须整场结账。",
            "宴会总览和历史只对宴席版门店开放；厅/区域配置仅店主可改。"
        )
    ),
    TutorialSection(
        icon = "⚡",
        title = "快餐点餐",
        lead = "无桌位、收款后出等餐号票。",
        steps = listOf(
            "左侧选菜，右侧「当前快餐单」核对。",
            "「用餐人数 N 人」默认 1 人，点它选数字即可修改。",
            "点「收款」建单并收款；成功后出等餐号票，自动回到下一单。"
        ),
        notes = listOf("下一单人数自动恢复 1 人。")
    ),
    TutorialSection(
        icon = "🧾",
        title = "订单与收款",
        lead = "看单、折扣、结账、补打小票。",
        steps = listOf(
            "订单页按进行中/待结账/已完成筛选。",
            "订单详情可挂折扣、退菜、补打厨房票。",
            "结账页选择现金/微信/支付宝，可开启结账票。",
            "已收款订单可补打结账票。"
        ),
        notes = listOf("退款走订单详情/退款入口，不会改动原单折扣。")
    ),
    TutorialSection(
        icon = "🧾",
        title = "会员开票与结账",
        lead = "单桌和联台结账都可调用会员开票资料，先登记、结账后开票。",
        steps = listOf(
            "顾客在小程序会员卡「我的开票信息」保存抬头资料，可保存多份并设一份默认。",
            "单桌结账时，订单已关联会员就自动带出默认抬头；也可切换到该会员的其他资料。",
            "联台组只有一位会员时自动关联；有多位会员时，先选本单开票会员，再选资料。",
            "结账前可点「保存发票信息」，此时只登记待开票；结账后再开票/打印。",
            "联台结账完成直接回桌台页；未填或开票失败，在「订单 → 联台订单」历史里补开。"
        ),
        notes = listOf(
            "打印的是发票信息单，不是税务发票；正式开票仍需按税务流程办理。",
            "开票金额不能超过实收；折让或订金使实收变小时，开票前会收敛到实收并提示确认。"
        )
    ),
    TutorialSection(
        icon = "⚙️",
        title = "菜品、店铺与茶位费",
        lead = "菜品维护在管理端；店铺与茶位费在设置/小程序。",
        steps = listOf(
            "菜品与套餐的增删改在微信小程序商家端「管理」里完成。",
            "设置页可查看店铺信息、交班、订阅与个人资料。",
            "茶位费开关与每人金额在小程序「店铺信息」设置；金额 0/空只统计人数。",
            "开启茶位费后，下单按人数生成茶位费；后厨小票不打印。"
        ),
        notes = listOf("茶位费不参与折扣、券和积分；整单退款时随单退。")
    )
)
