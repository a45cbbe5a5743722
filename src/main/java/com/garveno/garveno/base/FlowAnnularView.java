/*
 * Draws per-app download traffic as a coloured ring, with each app's icon and formatted byte count
 * placed around it, or a grey ring with a message when there is nothing to show. setFlowData
 * passes the map to FlowTool.collectTopApps, which fills the parallel flows and packageNames
 * lists. onMeasure derives every size from the width, and onDraw then picks drawEmpty or drawPie.
 * drawPie sums the flows into totalFlow and collects each slice's mid-angle, which drawAppIcon
 * reads to place icons and labels. All geometry fields stay zero until onMeasure has run.
 */
package com.garveno.garveno.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garveno.garveno.uidflow.AddFlow;
import com.garveno.garveno.util.BitmapScaler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 使用方式：
 * 程序：new FlowAnnularView(this);
 * xml布局：在Xml中声明com.garveno.garveno.base.FlowAnnularView
 * <p>
 * 本 View 为一个流量的饼状&环状图。
 * 其中取流量占比不小于 minPercent 的应用各为一块，剩余的合为一个块“其他”。
 * 收集饼状图数据的过程通过 {@code FlowTool.collectTopApps} 设置。
 * <p>
 * 然后通过  {@link #setFlowData(Map, int)} 设置规定了流量类型的数据。
 * <p>
 * 本 View 有四个类型，分别是 TYPE_* 指定的流量类型。
 */
public class FlowAnnularView extends View {
    // 流量类型常量，指定展示的流量类型
    public static final int TYPE_NONE = 0;
    /**
     * These values also go to FlowTool.collectTopApps, which uses them to choose the wifi, mobile
     * or combined download counter; any other value ends up as empty data.
     */
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_ALL = 3;
    // 饼状图每个颜色的备用资源
    private final String[] colorPalette = {
            "#FF3E60",
            "#FFA200",
            "#31CC64",
            "#3377FF",
            "#56A3FB",
            "#3EFFCC",
            "#FF3ED5",
            "#BB3EFF"
    };
    // 类内部变量
    private final int defaultGap = 5;
    /**
     * defaultTextSize is in pixels and applies when styleable index 8 is absent; defaultGap
     * becomes textGap, the pixel space between an icon and its label.
     */
    private final int defaultTextSize = 48;
    // 流量比例不小于 defaultMinPercent 才会单独放到饼状图里；否则，记入“其他”块中
    private final float defaultMinPercent = 0.08f;
    // 需要展示的流量类型
    private int flowType;
    /**
     * flows and packageNames are parallel: index i is one slice and its app, and the merged
     * remainder comes last. drawPie reads colors.get(i) for each slice, and colors holds eight
     * entries, so there can be at most eight slices. Both lists stay null until setFlowData first
     * gets data, and drawContent treats null as empty.
     */
    private List<Integer> colors = null;
    private List<Long> flows = null;
    private List<String> packageNames = null;
    // 文字与图标之间的间距
    private int textGap;
    // 画笔字号
    private int textSize;
    // 流量总值
    private float totalFlow;
    /**
     * Pixel geometry is set by onMeasure and stays zero before the first measure pass.
     */
    private float centerX;
    private float centerY;
    private int viewWidth;
    private int viewHeight;
    // 饼状环的半径
    private float radius;
    // 饼状环的宽度，取半径的 1/6
    private float strokeWidth;
    // 用来展示 各个app图标 的外圈半径，在饼状环的最外边
    private float outerRadius;
    // 图标大小
    private float iconSize;
    // 小于该比例的app会归入 “其他”。
    private float minPercent;

    /**
     * Without an AttributeSet, the palette colours and defaultTextSize apply.
     */
    public FlowAnnularView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public FlowAnnularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public FlowAnnularView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * 计算中心点。即饼状图的中心位置，指的是饼状图和颜色标签那部分的整体的中心。
     */
    private void computeCenter() {
        // centerY keeps the top icon inside the view: a slice at -90° centres its icon at centerY
        // - outerRadius = iconSize / 2, so the icon's top edge is 0. viewWidth / 2 is integer
        // division, so a width of 901 gives 450.
        centerX = viewWidth / 2;
        centerY = outerRadius + iconSize/2;
    }


    /**
     * 初始化，读取配置文件，默认采用编程时配置或者类默认配置
     *
     * @param context  主界面上下文
     * @param attrs    配置文件对应的AttributeSet
     * @param defStyle 配置文件style
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Styleable indices 0 to 7 supply slice colours in order, each falling back to the
        // matching colorPalette entry, and index 8 gives textSize. textGap and minPercent are only
        // assigned inside the null check.
        colors = new ArrayList<>();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.garveno.garveno.R.styleable.FlowAnnularView);
        if (typedArray != null) {
            colors.add(typedArray.getColor(0, Color.parseColor(colorPalette[0])));
            colors.add(typedArray.getColor(1, Color.parseColor(colorPalette[1])));
            colors.add(typedArray.getColor(2, Color.parseColor(colorPalette[2])));
            colors.add(typedArray.getColor(3, Color.parseColor(colorPalette[3])));
            colors.add(typedArray.getColor(4, Color.parseColor(colorPalette[4])));
            colors.add(typedArray.getColor(5, Color.parseColor(colorPalette[5])));
            colors.add(typedArray.getColor(6, Color.parseColor(colorPalette[6])));
            colors.add(typedArray.getColor(7, Color.parseColor(colorPalette[7])));
            textSize = typedArray.getDimensionPixelSize(8, defaultTextSize);
            textGap = defaultGap;
            // 小于该比例的app会归入 “其他”
            minPercent = defaultMinPercent;
            // The TypedArray is released once all nine values have been read, since the framework
            // does not allow reading it after recycle.
            typedArray.recycle();
        }
    }

    /**
     * 在绘图环境 canvas 上画出内容。
     * 如果 flows 为空，就画空状态；
     * 否则，画饼状图和环形图标。
     *
     * @param canvas 待绘图环境
     */
    private void drawContent(Canvas canvas) {
        if (null == flows || flows.isEmpty()) {
            drawEmpty(canvas);
        } else {
            drawPie(canvas);
        }
    }

    /**
     * 绘制流量文字说明部分。
     * 根据图标位置和大小，在 canvas 上指定其位置，填写需要被传入填写的文字。
     * {@code side} 表示文字画在图标的右边（>= 1）还是左边。
     * @param canvas 目标绘图环境
     * @param left   图标的左上角横坐标
     * @param top    图标的左上角纵坐标
     * @param text   显示多少流量
     * @param side   文字在图标的哪一侧
     */
    private void drawLabel(Canvas canvas, float left, float top, String text, int side) {
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        // 计算需要显示的文字宽度，设置文字的左边，与图标一起对称显示
        float textLeft;
        // 文字的宽度
        float textWidth = paint.measureText(text);
        // With side >= 1 the text starts textGap past the icon's right edge; otherwise it ends
        // textGap before the icon's left edge, so labels on the left half of the ring run toward
        // the icon.
        if (side >= 1) {
            textLeft = left + iconSize + textGap;
        } else {
            textLeft = left - (textWidth + textGap);
        }
        // textSize is an int, so textSize / 2 and textSize / 10 truncate. With textSize 48 the
        // baseline is top + iconSize / 2 + 24 - 4, which is 20 px below the icon's mid-line.
        float textDelt = textSize / 10;
        canvas.drawText(text, textLeft, top + iconSize / 2 + textSize / 2 - textDelt, paint);
    }

    /**
     * 在canvas上，根据数据情况，画出app图标和对应的流量说明。
     * 如果某流量比例不小于 defaultMinPercent ，画图标和流量；
     * 否则不画图标，只画 “其他：XXX” 。
     * @param canvas   白板
     * @param appIcon  待画图标
     * @param index    待画app在列表中的下标
     * @param left     图标左边
     * @param top      图标顶部
     * @param side     文字在图标的哪一侧
     * @param percent  目标流量占总流量的比例
     */
    private void drawAppIcon(Canvas canvas, Drawable appIcon, int index, float left, float top, int side, float percent) {
        // A zero share draws nothing at all, not even a label.
        if (percent == 0) {
            return;
        }
        // A BitmapDrawable gives its bitmap; any other drawable (adaptive, vector, colour) is drawn
        // into a bitmap of the icon's size.
        Bitmap bitmap;
        if (appIcon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) appIcon).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap((int) iconSize, (int) iconSize, Bitmap.Config.ARGB_8888);
            appIcon.setBounds(0, 0, (int) iconSize, (int) iconSize);
            appIcon.draw(new Canvas(bitmap));
        }
        // The result is rescaled to an iconSize square whichever path produced it, because a
        // BitmapDrawable's bitmap may be any size.
        Bitmap bitmapToDraw = BitmapScaler.scale(bitmap, iconSize, iconSize);
        // 比例不小于 defaultMinPercent，才画小图标，且显示流量情况，否则不画，只显示流量情况
        if (percent >= defaultMinPercent) {
            // percent is the slice's share computed in drawPie. For the merged last slice it is
            // the summed share, so a remainder of 8% or more is drawn with the icon of the first
            // app merged into it.
            canvas.drawBitmap(bitmapToDraw, left, top, null);
            drawLabel(canvas, left, top, FlowTool.formatBytes(flows.get(index)), side);
        } else {
            // Below 8% no icon is drawn. The label gets the 其他 prefix and is placed relative to
            // where the icon would have been.
            String label = "其他:" + FlowTool.formatBytes(flows.get(index));
            // 按最后一块的占比是否小于 10% 选择文字位置
            if (flows.get(flows.size() - 1) / totalFlow < 0.1) {
                // In this branch the last slice is under 10%. labelTop lifts the text one text
                // height above the icon's mid-line, and labelLeft shifts it right by half the
                // measured label width before drawLabel adds its own icon and gap offsets.
                Paint paint = new Paint();

                paint.setTextSize(textSize);

                float labelWidth = paint.measureText(label);
                float labelTop = top + iconSize / 2 - textSize;
                float labelLeft = left + iconSize + labelWidth / 2;
                drawLabel(canvas, labelLeft, labelTop, label, side);
            } else {
                // labelLeft moves against the side. With textSize 48 and textGap 5, side 1 text
                // starts at left + 29, and side -1 text ends at left + iconSize - 29, so the label
                // sits in the empty icon spot.
                float labelTop = top + iconSize / 2 - textSize / 2;
                float labelLeft = left - (iconSize - textSize / 2) * side;
                drawLabel(canvas, labelLeft, labelTop, label, side);
            }
        }
    }

    /**
     * The ring's mid-line radius is viewWidth / 4.5, which is 200 px for a 900 px width;
     * strokeWidth and the pie rectangle are derived from it.
     */
    private void computeRadius() {
        // 饼状环的半径取宽度的 1/4.5
        radius = (float)(viewWidth / 4.5);
    }

    /**
     * 绘制流量为空时的状态。
     * 状态通过 flowType 判断
     *
     * @param canvas 绘图白板
     */
    private void drawEmpty(Canvas canvas) {
        // 灰色外圆
        Paint paint = new Paint();
        // A grey disk at the ring's outer radius, overdrawn by a white disk at its inner radius,
        // leaves a ring strokeWidth wide, matching drawPie's ring.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(centerX, centerY,radius + strokeWidth / 2, paint);

        paint.setColor(Color.WHITE);
        // 白色内圆覆盖中间部分，形成圆环
        canvas.drawCircle(centerX, centerY, radius - strokeWidth / 2, paint);

        // An unknown flowType leaves the text empty, so only the ring shows.
        String text = "";
        switch (flowType) {
            case TYPE_NONE:
                text = "未选择流量类型";
                break;
            case TYPE_WIFI:
                text = "今日还未消耗wifi流量";
                break;
            case TYPE_MOBILE:
                text = "今日还未消耗移动流量";
                break;
            case TYPE_ALL:
                text = "今日还未消耗流量";
                break;
            default:
                break;
        }
        paint.setColor(Color.GRAY);
        paint.setTextSize(textSize);
        float textWidth = paint.measureText(text);
        float textLeft = centerX - textWidth / 2;
        // The text is centred horizontally by its measured width, and its baseline sits below the
        // ring's outer edge by textSize plus three gaps.
        float textTop = centerY + radius + textSize + strokeWidth / 2 + 3 * textGap;
        canvas.drawText(text, textLeft, textTop, paint);
    }

    /**
     * 计算描边宽度
     */
    private void computeStrokeWidth() {
        // 饼状环的宽度取半径的 1/6
        strokeWidth = radius / 6;
    }

    /**
     * 画出饼状图。
     * 将流量列表和颜色属性列表绑定，画出对应的比例、颜色，
     * 再在每块中心角度对应的外圈位置画出app图标和流量说明。
     *
     * @param canvas 绘图环境
     * @see #flows
     * @see #packageNames
     * @see #flowType
     */
    private void drawPie(Canvas canvas) {
        // totalFlow is kept in a field because drawAppIcon reads it too. Lists filled by
        // collectTopApps sum to a non-zero total, since that method returns nothing when the total
        // is zero.
        Paint paint = new Paint();
        // 初始化所有流量
        totalFlow = 0;
        for (Long flow : flows) {
            totalFlow += flow;
        }

        // 从正上方（-90°）开始顺时针绘制
        float pie_start_angle = -90;
        // Canvas angles run clockwise from 3 o'clock, so -90 is 12 o'clock. The rectangle uses the
        // ring's outer radius; wedges drawn with useCenter true are later hollowed out by a white
        // disk.
        RectF rectF = new RectF(centerX - (radius + strokeWidth / 2),
                centerY - (radius + strokeWidth / 2),
                centerX + (radius + strokeWidth / 2), centerY + (radius + strokeWidth / 2));

        List<Float> angle_centers = new ArrayList<>();
        // 画饼状图，并收集每块中心角度
        for (int i = 0; i < flows.size(); ++i) {
            paint.setColor(colors.get(i));
            float flowOfThisApp = flows.get(i);
            // Each sweep is the slice's share of 360°. Flows of 600, 300 and 100 give sweeps of
            // 216°, 108° and 36°, with mid-angles 18°, 180° and 252°.
            float sweepAngle = flowOfThisApp / totalFlow * 360;
            canvas.drawArc(rectF, pie_start_angle, sweepAngle, true, paint);

            // 记录中间
            angle_centers.add(sweepAngle / 2 + pie_start_angle);
            pie_start_angle += sweepAngle;
        }


        // 画“环形图”的空白覆盖那一块
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, centerY, radius - strokeWidth / 2, paint);
        // The PackageManager comes from MyApplication, so Application.onCreate must already have
        // run. Icons are looked up by the package names collected alongside flows.
        PackageManager pm = MyApplication.getAppPackageManager();
        Drawable appIcon = null;
        // i indexes flows and angle_centers in step with packageNames. It is incremented after the
        // catch, so a package that cannot be found loses its icon without shifting the later
        // slices.
        int i = 0;
        for (String appPackageName : packageNames) {
            try {
                appIcon = pm.getApplicationIcon(appPackageName);
                //根据不同象限，确定图标边界
                float angleCenter = angle_centers.get(i);
                //流量百分比
                float rate = flows.get(i) / totalFlow;
                // Each branch centres the icon at (centerX + outerRadius·cos θ, centerY +
                // outerRadius·sin θ) for the mid-angle θ in screen coordinates; θ = 0 puts it
                // outerRadius to the right of centre. Mid-angles from 90° to 270°, the left half,
                // put the label on the icon's left with side -1.
                if (angleCenter >= -90 && angleCenter <= 0) {   //第一象限
                    double radian = -Math.PI * angleCenter / 180;
                    float left = (float) (centerX + outerRadius * Math.cos(radian)) - iconSize / 2;
                    float top = (float) (centerY - outerRadius * Math.sin(radian)) - iconSize / 2;
                    drawAppIcon(canvas, appIcon, i, left, top, 1, rate);
                } else if (angleCenter < 90) {  //第二象限
                    double radian = Math.PI * angleCenter / 180;
                    float left = (float) (centerX + outerRadius * Math.cos(radian)) - iconSize / 2;
                    float top = (float) (centerY + outerRadius * Math.sin(radian)) - iconSize / 2;
                    drawAppIcon(canvas, appIcon, i, left, top, 1, rate);
                } else if (angleCenter < 180) {  //第三象限
                    double radian = Math.PI * (angleCenter - 90) / 180;
                    float left = (float) (centerX - outerRadius * Math.sin(radian)) - iconSize / 2;
                    float top = (float) (centerY + outerRadius * Math.cos(radian)) - iconSize / 2;
                    drawAppIcon(canvas, appIcon, i, left, top, -1, rate);
                } else if (angleCenter <= 270) {  //第四象限
                    double radian = Math.PI * (angleCenter - 180) / 180;
                    float left = (float) (centerX - outerRadius * Math.cos(radian)) - iconSize / 2;
                    float top = (float) (centerY - outerRadius * Math.sin(radian)) - iconSize / 2;
                    drawAppIcon(canvas, appIcon, i, left, top, -1, rate);
                }
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
            i += 1;
        }
    }

    /**
     * 计算绘制APP图标的外层圆半径
     * 设置为外层圆半径
     */
    private void computeOuterRadius() {
        // 外层圆半径取宽度的 1/3.2
        outerRadius = (float)(viewWidth/3.2);
    }

    /**
     * 计算App图标大小
     * 图标大小设置为控件宽度的1/9
     */
    private void computeIconSize() {
        // This is integer division before widening to float, so a width of 1000 gives 111, not
        // 111.1.
        iconSize = viewWidth / 9;
    }

    /**
     * public 方法，传入需要展示的流量数据和类型
     *
     * @param flowIn   ***需要展示的流量数据***
     * @param typeFlow ***需要展示的流量类型***
     */
    public void setFlowData(Map<Integer, AddFlow> flowIn, int typeFlow) {
        // flowType is stored even when the lists are cleared, so drawEmpty shows the matching
        // message. The lists are created once and refilled in place; this method does not
        // invalidate, so the new data appears on the next onDraw.
        flowType = typeFlow;
        if (null == flowIn || TYPE_NONE == typeFlow) {
            if (null != flows) {
                flows.clear();
            }
            if (null != packageNames) {
                packageNames.clear();
            }
        } else {
            if (null == flows) {
                flows = new ArrayList<>();
            }
            if (null == packageNames) {
                packageNames = new ArrayList<>();
            }
            FlowTool.collectTopApps(flowIn, flows, packageNames, typeFlow, minPercent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width spec is used, and the height is derived as 2·outerRadius + 2·iconSize.
        // Order matters: strokeWidth needs radius, and computeCenter needs outerRadius and
        // iconSize. A width of 900 gives radius 200, strokeWidth about 33.3, outerRadius 281.25,
        // iconSize 100 and height 762.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        computeRadius();
        computeStrokeWidth();
        computeOuterRadius();
        computeIconSize();
        computeCenter();
        viewHeight = (int)(outerRadius*2 + iconSize*2);
        setMeasuredDimension(viewWidth, viewHeight);
    }


}
