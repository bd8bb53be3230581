/*
 * Maps the integer category ids that come with classifications to named constants, and each
 * constant carries its own id. A static table, built from every constant when the class loads,
 * lets getCategoryById find the constant for an id with one hash lookup. Lookups use the explicit
 * id rather than ordinal(), so the two may differ without breaking anything.
 */
package com.obdator.engine.secureweb;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * URL categories and their integer ids.
 */
public enum UrlCategoryEnum {
    /**
     * The ids run from 0 to 83 with no gaps or repeats.
     */
    Uncategorized(0),
    RealEstate(1),
    ComputerAndInternetSecurity(2),
    FinancialServices(3),
    BusinessAndEconomy(4),
    ComputerAndInternetInfo(5),
    Auctions(6),
    Shopping(7),
    CultAndOccult(8),
    Travel(9),
    AbusedDrugs(10),
    AdultAndPornography(11),
    HomeAndGarden(12),
    Military(13),
    SocialNetworking(14),
    DeadSites(15),
    IndividualStockAdviceAndTools(16),
    TrainingAndTools(17),
    Dating(18),
    SexEducation(19),
    Religion(20),
    EntertainmentAndArts(21),
    PersonalSitesAndBlogs(22),
    Legal(23),
    LocalInformation(24),
    StreamingMedia(25),
    JobSearch(26),
    Gambling(27),
    Translation(28),
    ReferenceAndResearch(29),
    SharewareAndFreeware(30),
    PeertoPeer(31),
    Marijuana(32),
    Hacking(33),
    Games(34),
    PhilosophyAndPoliticalAdvocacy(35),
    Weapons(36),
    PaytoSurf(37),
    HuntingAndFishing(38),
    Society(39),
    EducationalInstitutions(40),
    OnlineGreetingCards(41),
    Sports(42),
    SwimsuitsAndIntimateApparel(43),
    Questionable(44),
    Kids(45),
    HateAndRacism(46),
    PersonalStorage(47),
    Violence(48),
    KeyloggersAndMonitoring(49),
    SearchEngines(50),
    InternetPortals(51),
    WebAdvertisements(52),
    Cheating(53),
    Gross(54),
    WebBasedEmail(55),
    MalwareSites(56),
    PhishingAndOtherFrauds(57),
    ProxyAvoidanceAndAnonymizers(58),
    SpywareAndAdware(59),
    Music(60),
    Government(61),
    Nudity(62),
    NewsAndMedia(63),
    Illegal(64),
    ContentDeliveryNetworks(65),
    InternetCommunications(66),
    BotNets(67),
    Abortion(68),
    HealthAndMedicine(69),
    ConfirmedSPAMSources(70),
    SPAMURLs(71),
    UnconfirmedSPAMSources(72),
    OpenHTTPProxies(73),
    DynamicallyGeneratedContent(74),
    ParkedDomains(75),
    AlcoholAndTobacco(76),
    PrivateIPAddresses(77),
    ImageAndVideoSearch(78),
    FashionAndBeauty(79),
    RecreationAndHobbies(80),
    MotorVehicles(81),
    WebHosting(82),
    FoodAndDining(83);

    private int mCategoryId;

    /**
     * This table is filled after all constants exist. Since every id is unique, no put replaces
     * another constant.
     */
    private static final Map<Integer, UrlCategoryEnum> mUrlCategoryName;
    static {
        mUrlCategoryName = new HashMap<Integer, UrlCategoryEnum>();

        for (UrlCategoryEnum fsd : EnumSet.allOf(UrlCategoryEnum.class)) {
            mUrlCategoryName.put(fsd.getCode(), fsd);
        }
    }

    UrlCategoryEnum(int urlCategoryId) {
        this.mCategoryId = urlCategoryId;
    }

    private int getCode() {
        return mCategoryId;
    }

    /**
     * Get category enum by integer id.
     *
     * @param code categories are represented in integers, as returned by
     *             {@link com.obdator.engine.secureweb.UrlCategory#getCategoryId()}.
     * @return category enum
     */
    public static UrlCategoryEnum getCategoryById(int code) {
        // Returns null for any id with no constant, such as -1 or 84. UrlCategory then stores that
        // null as its category.
        return mUrlCategoryName.get(code);
    }
}
